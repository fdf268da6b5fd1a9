/*
 * Wraps one int so it is written as the text content of an "int" XML element.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "int")
@XmlType(name = "Int", propOrder = {"value"})
public class Int {
  // XmlValue makes the number the element's text, not a child element.
  @XmlValue
  private int value;

  public Int() {
  }

  public Int(int number) {
    this.value = evalValue(number);
  }

  private int evalValue(int number) {
    return number;
  }
}
