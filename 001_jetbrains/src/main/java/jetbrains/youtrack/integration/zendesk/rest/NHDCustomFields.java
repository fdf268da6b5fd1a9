/*
 * Wraps a map of custom field names to values as the zd_custom_fields element of a shared ticket.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "zd_custom_fields")
@XmlType(name = "NHDCustomFields")
public class NHDCustomFields {
  @XmlElement(name = "zd_custom_fields")

  private HashMap<String, String> zd_custom_fields;

  public NHDCustomFields() {
  }

  public NHDCustomFields(HashMap<String, String> fieldValues) {
    zd_custom_fields = evalZd_custom_fields(fieldValues);
  }

  public HashMap<String, String> getZd_custom_fields() {
    return zd_custom_fields;
  }

  /**
   * Returns the argument itself, so the DTO holds the caller's map and later changes to that map
   * show in it.
   */
  private HashMap<String, String> evalZd_custom_fields(final HashMap<String, String> fieldValues) {
    return fieldValues;
  }
}
