/*
 * Base JAXB type for a board's card color coding; @XmlSeeAlso binds its field-based and
 * project-based subtypes, and neither constructor stores anything.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "agildColorCoding"
)
@XmlType(
  name = "AgileColorCoding"
)
@XmlSeeAlso({FieldBasedColorCoding.class, ProjectBasedColorCoding.class})
public class AgileColorCoding {

  public AgileColorCoding() {
  }

  public AgileColorCoding(Entity agile) {
  }
}
