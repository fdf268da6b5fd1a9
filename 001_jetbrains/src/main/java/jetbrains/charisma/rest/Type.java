/*
 * Holds an issue type's name, written as the name attribute of a type element; the no-argument
 * constructor is for JAXB.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An issue type.
 */
@XmlRootElement(
  name = "type"
)
@XmlType(
  name = "Type"
)
public class Type {
  @XmlAttribute(
    name = "name"
  )
  private String name;

  public Type() {
  }

  public Type(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
