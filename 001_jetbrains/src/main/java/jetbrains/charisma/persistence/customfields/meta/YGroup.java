/*
 * JAXB type carrying only a group name attribute; JAXB uses the no-argument constructor when
 * unmarshalling.
 */
package jetbrains.charisma.persistence.customfields.meta;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A user group the workflow editor may name.
 */
@XmlType(name = "group")
@XmlAccessorType(XmlAccessType.FIELD)
public class YGroup {
  @XmlAttribute
  private String name;

  public YGroup() {
  }

  public YGroup(String name) {
    this.name = name;
  }
}
