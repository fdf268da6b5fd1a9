/*
 * JAXB-serialized reference to a custom field prototype, written as a customFieldPrototype element
 * with name and url attributes. The entity constructor reads the prototype's name property and
 * derives both attributes from it, so the url always matches the name shown.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeRef")
public class CustomFieldPrototypeRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  /**
   * JAXB needs a no-argument constructor to create the object when unmarshalling, leaving both
   * fields null.
   */
  public CustomFieldPrototypeRef() {
  }

  public CustomFieldPrototypeRef(final Entity prototype) {
    this.name = this.evalName(prototype);
    this.url = this.evalUrl(prototype);
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalName(final Entity prototype) {
    return PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  private String evalUrl(final Entity prototype) {
    // The name is read from the entity again rather than taken from the name field, so this method
    // does not depend on evalName running first.
    return RestAdminUrls.getCustomFieldUrl(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).toString();
  }
}
