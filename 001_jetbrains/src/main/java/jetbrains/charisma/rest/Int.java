/*
 * Wraps a single int as the text content of an <int> XML element; the no-argument constructor,
 * used by JAXB, leaves it at 0.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "int")
@XmlType(name = "Int")
public class Int {
  @XmlValue
  private int value;


  public Int() {
  }

  public Int(final int i) {
    value = evalValue(i);
  }

  public int getValue() {
    return value;
  }

  private int evalValue(final int i) {
    return i;
  }
}
