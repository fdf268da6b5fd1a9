/*
 * Turns one attachment entity into an XML value element. The element's text is the attachment's
 * name property, and its url attribute is the persistent file URL built by UrlUtil. Both values
 * are read once in the entity constructor.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "value")
@XmlType(name = "AttachmentFieldValue", propOrder = {"url",
  "value",
})
public class AttachmentFieldValue {
  @XmlAttribute(name = "url")
  private String url;
  @XmlValue
  private String value;

  public AttachmentFieldValue() {
  }

  public AttachmentFieldValue(Entity __attachment) {
    this.url = evalUrl(__attachment);
    this.value = evalValue(__attachment);
  }

  private String evalUrl(Entity __attachment) {
    return UrlUtil.getPersistentFileUrl(__attachment, null, null, true);
  }

  private String evalValue(Entity __attachment) {
    // Passes null as the default when the attachment has no name property.
    return PrimitiveAssociationSemantics.get(__attachment, "name", String.class, null);
  }
}
