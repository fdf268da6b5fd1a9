/*
 * Wraps a custom field type for XML output, carrying only its name as the name attribute of a
 * customFieldType element.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.CustomFieldType;

@XmlRootElement(name = "customFieldType")
@XmlType(
    name = "CustomFieldTypeBean"
)
public class CustomFieldTypeBean {
  @XmlAttribute(
      name = "name"
  )
  private String name;

  /**
   * JAXB needs a no-argument constructor to create the bean.
   */
  public CustomFieldTypeBean() {
  }

  public CustomFieldTypeBean(CustomFieldType type) {
    // The name is read once here.
    this.name = this.evalName(type);
  }

  public String getName() {
    return this.name;
  }

  private String evalName(CustomFieldType type) {
    return type.getName();
  }
}
