/*
 * Wire form of a file attachment holding only a download URL and a file name, bound by JAXB. The
 * Entity constructor computes both once: the URL from UrlUtil.getPersistentFileUrl and the name
 * from the entity's name property.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "attchment")
@XmlType(name = "NHDAttachment")
public class NHDAttachment {

  @XmlElement(name = "url")
  private String url;

  @XmlElement(name = "filename")
  private String filename;

  public NHDAttachment() {
  }

  public NHDAttachment(Entity attachment) {
    url = evalUrl(attachment);
    filename = evalFilename(attachment);
  }

  public String getUrl() {
    return this.url;
  }

  public String getFilename() {
    return this.filename;
  }

  /**
   * The URL is derived from the stored file entity rather than read as one of its properties.
   */
  private String evalUrl(Entity attachment) {
    return UrlUtil.getPersistentFileUrl(attachment, null, null, Boolean.valueOf(false), false);
  }

  private String evalFilename(Entity attachment) {
    return ((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));
  }
}
