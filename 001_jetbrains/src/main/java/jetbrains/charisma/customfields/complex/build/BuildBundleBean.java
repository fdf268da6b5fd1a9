/*
 * Serializes a builds bundle as a buildBundle element with a name attribute and one build child
 * per element. The Entity constructor reads everything at once through evalName and evalValues.
 * The no-arg constructor lets JAXB fill the fields from PUT input.
 */
package jetbrains.charisma.customfields.complex.build;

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
 * A builds bundle with its builds; GET output and PUT input.
 */
@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleBean")
public class BuildBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "build")
  private List<BuildBean> build;

  public BuildBundleBean() {
    super();
  }

  public BuildBundleBean(Entity bundle) {
    super();
    this.name = this.evalName(bundle);
    // evalValues already returns a new list; the values are copied once more into another
    // ArrayList that the bean owns.
    this.build = ListSequence.fromListWithValues(new ArrayList<BuildBean>(), this.evalValues(bundle));
  }

  public String getName() {
    return name;
  }

  public List<BuildBean> getBuild() {
    return build;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<BuildBean> evalValues(Entity bundle) {
    // In bundle order.
    return ListSequence.fromListWithValues(new ArrayList<BuildBean>(), Sequence.fromIterable(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getSorted(bundle)).<BuildBean>select(new ISelector<Entity, BuildBean>() {
      public BuildBean select(Entity it) {
        return new BuildBean(it);
      }
    }));
  }
}
