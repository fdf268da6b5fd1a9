/*
 * Models one name/value pair that JAXB maps to a "property" XML element with both parts as
 * attributes; the two-argument constructor keeps the name and stores the value's string form.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "property"
)
@XmlType(
  name = "Property"
)
public class Property {
  @XmlAttribute(
    name = "name"
  )
  private String name;
  @XmlAttribute(
    name = "value"
  )
  private String value;

  /**
   * JAXB needs this no-argument constructor to create instances while unmarshalling.
   */
  public Property() {
  }

  /**
   * The value must be non-null, because its toString() is called and null throws
   * NullPointerException.
   */
  public Property(String propertyName, Object value) {
    name = evalName(propertyName, value);
    this.value = evalValue(propertyName, value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  private String evalName(String propertyName, Object value) {
    return propertyName;
  }

  private String evalValue(String propertyName, Object value) {
    return value.toString();
  }
}
