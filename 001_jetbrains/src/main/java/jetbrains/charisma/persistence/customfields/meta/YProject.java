/*
 * JAXB value for one project: a name attribute plus wrapped lists of custom fields and link types.
 * All three are set together by the constructor.
 */
package jetbrains.charisma.persistence.customfields.meta;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The custom fields and link types of one project (no name: the defaults for new projects).
 */
@XmlType(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class YProject {
  @XmlAttribute
  private String name;
  /**
   * Fields are nested inside a customFields wrapper as field elements, and links inside a links
   * wrapper as link elements.
   */
  @XmlElement(name = "field")
  @XmlElementWrapper
  private List<YCustomField> customFields;
  @XmlElement(name = "link")
  @XmlElementWrapper
  private List<YLinkType> links;

  public YProject() {
  }

  public YProject(String name, List<YCustomField> customFields, List<YLinkType> links) {
    this.name = name;
    this.customFields = customFields;
    this.links = links;
  }
}
