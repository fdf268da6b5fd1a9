/*
 * Serializes an enum bundle as an enumFieldBundle element with a name attribute and one value
 * child per element. The Entity constructor reads everything once through evalName and evalValues.
 * The no-arg constructor lets JAXB fill the fields from PUT input.
 */
package jetbrains.charisma.customfields.complex.enumeration;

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
 * An enum bundle with its values; GET output and PUT input.
 */
@XmlRootElement(name = "enumFieldBundle")
@XmlType(name = "EnumFieldBundleBean")
public class EnumFieldBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "value")
  private List<EnumFieldBean> value;

  public EnumFieldBundleBean() {
    super();
  }

  public EnumFieldBundleBean(Entity bundle) {
    super();
    this.name = this.evalName(bundle);
    // evalValues already builds a new list; the values are copied once more into an ArrayList that
    // the bean owns.
    this.value = ListSequence.fromListWithValues(new ArrayList<EnumFieldBean>(), this.evalValues(bundle));
  }

  public String getName() {
    return name;
  }

  public List<EnumFieldBean> getValue() {
    return value;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<EnumFieldBean> evalValues(Entity bundle) {
    // In bundle order.
    return ListSequence.fromListWithValues(new ArrayList<EnumFieldBean>(), Sequence.fromIterable(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getSorted(bundle)).<EnumFieldBean>select(new ISelector<Entity, EnumFieldBean>() {
      public EnumFieldBean select(Entity it) {
        return new EnumFieldBean(it);
      }
    }));
  }
}
