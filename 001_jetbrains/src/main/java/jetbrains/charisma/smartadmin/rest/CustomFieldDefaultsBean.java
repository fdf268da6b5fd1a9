/*
 * Carries one name/value pair from a custom field prototype's default parameters for XML/JSON
 * output, as a defaultParam element with name and value attributes. Both values are copied
 * directly from the map entry's key and value.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.IMapping;

@XmlRootElement(name = "defaultParam")
@XmlType(name = "CustomFieldDefaultsBean")
public class CustomFieldDefaultsBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "value")
  private String value;

  public CustomFieldDefaultsBean() {
  }

  public CustomFieldDefaultsBean(IMapping<String, String> defaultsRecord) {
    this.name = evalName(defaultsRecord);
    this.value = evalValue(defaultsRecord);
  }

  public String getName() {
    return this.name;
  }

  public String getValue() {
    return this.value;
  }

  private String evalName(IMapping<String, String> defaultsRecord) {
    return defaultsRecord.key();
  }

  private String evalValue(IMapping<String, String> defaultsRecord) {
    return defaultsRecord.value();
  }
}
