/*
 * JAXB root element "field" with a name attribute and one "value" element for each list item.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "field")
public class FieldListBean {
  public FieldListBean() {
  }

  public FieldListBean(String name, List<?> value) {
    this.name = name;
    // Unchecked cast; the caller's list reference is stored, not copied, so later changes to that
    // list show in the output.
    this.value = (List<Object>) value;
  }

  @XmlAttribute
  private String name;

  @XmlElements (@XmlElement(name = "value"))
  private List<Object> value;
}
