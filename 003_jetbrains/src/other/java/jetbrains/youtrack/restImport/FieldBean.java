/*
 * Binds one field element: its name attribute and every nested value element, as a list of strings
 * for a field with several values.
 */
package jetbrains.youtrack.restImport;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
public class FieldBean {
  @XmlAttribute
  private String name;
  @XmlElements(@XmlElement(name = "value"))
  private List<String> value;

  public FieldBean() {
  }

  public String getName() {
    return name;
  }

  public List<String> getValues() {
    return value;
  }
}
