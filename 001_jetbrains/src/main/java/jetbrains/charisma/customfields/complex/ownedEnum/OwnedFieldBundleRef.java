/*
 * Serializes a short reference to a bundle, holding its name and REST URL, for the list returned
 * by the resource's GET. Both values are read from the entity once, when the reference is built.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name="ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleRef")
public class OwnedFieldBundleRef {
  @XmlAttribute(name="name")
  private String name;

  @XmlAttribute(name="url")
  private String url;

  public OwnedFieldBundleRef() {
    super();
  }

  public OwnedFieldBundleRef(Entity bundle) {
    super();
    this.name = this.evalName(bundle);
    this.url = this.evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(Entity bundle) {
    // The URL comes from whatever implementation is registered for "Bundle" on this entity, and is
    // converted to a string at construction.
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getRestUrl(bundle).toString();
  }
}
