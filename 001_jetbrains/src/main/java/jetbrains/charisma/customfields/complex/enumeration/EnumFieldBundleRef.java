/*
 * Serializes a short reference to an enumeration bundle: only its name and the REST URL its
 * persistent class reports for it, both as XML attributes and with no child elements.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "enumFieldBundle")
@XmlType(name = "EnumFieldBundleRef")
public class EnumFieldBundleRef {
  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "url")
  private String url;

  public EnumFieldBundleRef() {
  }

  public EnumFieldBundleRef(Entity bundle) {
    this.name = evalName(bundle);
    this.url = evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.<String>get(bundle, "name", String.class, (String) null);
  }

  /**
   * The persistent instance is cast to EnumFieldsBundleImpl, so the entity must belong to the
   * EnumFieldsBundle class; the URL object is kept in its string form.
   */
  private String evalUrl(Entity bundle) {
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getRestUrl(bundle).toString();
  }
}
