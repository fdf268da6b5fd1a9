/*
 * A named issue field holding one string, written as a "value" child element; IssueField stores
 * the name.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "SingleField"
)
public class SingleField extends IssueField {
  @XmlElement(
    name = "value"
  )
  private String value;

  public SingleField() {
  }

  public SingleField(String name, String value) {
    super(name);
    this.value = evalValue(name, value);

  }

  public String getValue() {
    return this.value;
  }

  private String evalValue(String name, String value) {
    return value;
  }
}
