/*
 * Root JAXB element with three string attributes: application, version and build. All three are
 * set together by the constructor, and nulls are left out of the XML.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The name, version and build of the program, for the workflow editor to check it fits.
 */
@XmlRootElement(name = "version")
@XmlAccessorType(XmlAccessType.FIELD)
public class YWorkflowVersion {
  @XmlAttribute
  private String application;
  @XmlAttribute
  private String version;
  @XmlAttribute
  private String build;

  public YWorkflowVersion() {
  }

  public YWorkflowVersion(String application, String version, String build) {
    this.application = application;
    this.version = version;
    this.build = build;
  }
}
