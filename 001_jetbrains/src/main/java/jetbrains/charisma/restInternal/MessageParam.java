/*
 * Holds one text parameter of a message, written as the text content of a param element; the empty
 * constructor serves JAXB.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One parameter of a localized result message, as text.
 */
@XmlRootElement(name = "param")
@XmlType(name = "MessageParam")
public class MessageParam {
  @XmlValue
  private String value;

  public MessageParam() {
  }

  public MessageParam(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
