/*
 * Wraps an error message as the text content of an <error> XML element; the message is stored as
 * given, including null.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "error")
@XmlType(name = "Error")
public class Error {
  @XmlValue
  private String value;


  public Error() {
  }

  public Error(final String error) {
    value = evalValue(error);
  }

  public String getValue() {
    return value;
  }

  private String evalValue(final String error) {
    return error;
  }
}
