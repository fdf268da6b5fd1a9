/*
 * JAXB bean for one named field: the name becomes an attribute and the value an element holding
 * its string form.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class FieldBean {
  public FieldBean() {
  }

  public FieldBean(String name, Object value) {
    this.name = name;
    // Converts through String.valueOf, so 42 becomes "42"; a null value stays null rather than
    // becoming "null".
    this.value =  value == null ? null : String.valueOf(value);
  }

  @XmlAttribute
  private String name;

  @XmlElement
  private String value;
}
