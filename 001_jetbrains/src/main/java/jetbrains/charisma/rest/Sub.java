/*
 * Holds one string, written as the value attribute of a sub element; JAXB uses the empty
 * constructor, and callers use the one that takes the value.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One named item of a project list (a subsystem or an assignee).
 */
@XmlRootElement(
  name = "sub"
)
@XmlType(
  name = "Sub"
)
public class Sub {
  @XmlAttribute(
    name = "value"
  )
  private String value;

  public Sub() {
  }

  public Sub(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
