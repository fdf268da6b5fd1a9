/*
 * JAXB-mapped holder for one link in the older import format, read from the typeName, source and
 * target attributes of a "link" element. The fields are filled only by unmarshalling, since there
 * are no setters.
 */
package jetbrains.youtrack.restImport;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An issue link in the older import format (a "link" element).
 */
@XmlRootElement(name = "link")
public class LinkOld {
  @XmlAttribute(name = "typeName")
  private String typeName;
  @XmlAttribute(name = "source")
  private String source;
  @XmlAttribute(name = "target")
  private String target;

  /**
   * No-argument constructor, which JAXB needs to create the object.
   */
  public LinkOld() {
  }

  public String getTypeName() {
    return typeName;
  }

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }
}
