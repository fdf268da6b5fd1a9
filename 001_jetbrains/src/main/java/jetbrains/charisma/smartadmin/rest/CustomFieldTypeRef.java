/*
 * Builds a JAXB customFieldType element that names a plugin-provided custom field type and points
 * to its admin REST resource. Both attributes are computed once in the constructor from the type's
 * name, and the getters return only the stored values.
 */
package jetbrains.charisma.smartadmin.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.plugins.CustomFieldType;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeRef")
public class CustomFieldTypeRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public CustomFieldTypeRef() {
  }

  public CustomFieldTypeRef(final CustomFieldType type) {
    this.name = this.evalName(type);
    this.url = this.evalUrl(type);
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalName(final CustomFieldType type) {
    return type.getName();
  }

  private String evalUrl(final CustomFieldType type) {
    // The path is the REST root with the elements admin, customfield and type, then the type's
    // name, and no query parameters are added.
    return UrlUtil.getRestPathUri("admin", "customfield", "type").addPathElements(type.getName()).addQueryParameters().toString();
  }
}
