/*
 * Serializes an owned-field bundle with its name as an attribute and each of its values as a
 * nested ownedField element. The entity constructor builds one OwnedFieldBean per value, in the
 * order given by the bundle's getSorted. The no-argument constructor lets JAXB read a bundle from
 * a request body, and the PUT handler then reads its name and list.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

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

@XmlRootElement(name="ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleBean")
public class OwnedFieldBundleBean {
  @XmlAttribute(name="name")
  private String name;

  @XmlElement(name="ownedField")
  private List<OwnedFieldBean> ownedField;

  public OwnedFieldBundleBean() {
    super();
  }

  public OwnedFieldBundleBean(Entity bundle) {
    super();
    this.name = this.evalName(bundle);
    // The sorted result is copied into a fresh ArrayList, so the bean holds a fixed snapshot
    // rather than a live query.
    this.ownedField = ListSequence.fromListWithValues(new ArrayList<OwnedFieldBean>(), this.evalOwnedField(bundle));
  }

  public String getName() {
    return name;
  }

  public List<OwnedFieldBean> getOwnedField() {
    return ownedField;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<OwnedFieldBean> evalOwnedField(Entity bundle) {
    // Uses OwnedFieldBundleImpl.getSorted, which orders the bundle's values by name rather than by
    // ordinal.
    return ListSequence.fromListWithValues(new ArrayList<OwnedFieldBean>(), Sequence.fromIterable(((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "OwnedFieldBundle")).getSorted(bundle)).<OwnedFieldBean>select(new ISelector<Entity, OwnedFieldBean>() {
      public OwnedFieldBean select(Entity it) {
        return new OwnedFieldBean(it);
      }
    }));
  }
}
