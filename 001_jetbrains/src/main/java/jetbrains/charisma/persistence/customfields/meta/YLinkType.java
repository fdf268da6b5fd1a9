/*
 * JAXB value for an issue link type, with three string attributes set together by the constructor.
 * Null attributes, such as an undirected link's inward name, are left out of the XML.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An issue link type: its name and the names of its two directions (the inward one is null for an
 * undirected link).
 */
@XmlType(name = "linkType")
@XmlAccessorType(XmlAccessType.FIELD)
public class YLinkType {
  @XmlAttribute
  private String name;
  @XmlAttribute
  private String outward;
  @XmlAttribute
  private String inward;

  public YLinkType() {
  }

  public YLinkType(String name, String outward, String inward) {
    this.name = name;
    this.outward = outward;
    this.inward = inward;
  }
}
