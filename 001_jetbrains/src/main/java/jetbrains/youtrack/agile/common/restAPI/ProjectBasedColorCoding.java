/*
 * JAXB subtype of AgileColorCoding, written as the projectBasedColorCoding element; it adds no
 * fields and passes the agile entity to the parent constructor.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "projectBasedColorCoding")
@XmlType(name = "ProjectBasedColorCoding")
public class ProjectBasedColorCoding extends AgileColorCoding {
  public ProjectBasedColorCoding() {
  }

  public ProjectBasedColorCoding(Entity agile) {
    super(agile);
  }
}
