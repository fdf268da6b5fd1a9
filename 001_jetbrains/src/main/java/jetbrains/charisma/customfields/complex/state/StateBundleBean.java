/*
 * JAXB bean for a states bundle, used both to write and to read it. The entity constructor reads
 * the bundle's name and its states into fields marshalled as a name attribute and repeated state
 * elements. The no-argument constructor leaves both fields null, for JAXB to fill when reading.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A states bundle with its states; GET output and PUT input.
 */
@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleBean")
public class StateBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "state")
  private List<StateBean> state;

  public StateBundleBean() {
    super();
  }

  public StateBundleBean(Entity bundle) {
    super();
    this.name = this.evalName(bundle);
    // evalValues already builds a new list, and it is copied once more into the list kept here.
    this.state = ListSequence.fromListWithValues(new ArrayList<StateBean>(), this.evalValues(bundle));
  }

  public String getName() {
    return name;
  }

  public List<StateBean> getState() {
    return state;
  }

  private String evalName(Entity bundle) {
    // Null when the bundle has no stored name.
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  /**
   * getSorted sorts by ordinal ascending, so a state with ordinal 1 comes before one with ordinal
   * 3; each entity is wrapped in its own StateBean.
   */
  private List<StateBean> evalValues(Entity bundle) {
    // In bundle order.
    return ListSequence.fromListWithValues(new ArrayList<StateBean>(), Sequence.fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getSorted(bundle)).<StateBean>select(new ISelector<Entity, StateBean>() {
      public StateBean select(Entity it) {
        return new StateBean(it);
      }
    }));
  }
}
