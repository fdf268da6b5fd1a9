/*
 * Refers to a project as a JAXB project element whose id attribute is the project's shortName and
 * whose url is its admin REST url. Callers may pass either the shortName itself or a project
 * entity from which it is read. Both paths feed the same RestAdminUrls.getProjectUrl call, so for
 * the same project both constructors give equal values.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectRef")
public class ProjectRef {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "url")
  private String url;

  public ProjectRef() {
  }

  /**
   * Works from the shortName string alone, with no entity access.
   */
  public ProjectRef(final String shortName) {
    this.id = shortName;
    this.url = RestAdminUrls.getProjectUrl(shortName).toString();
  }

  public ProjectRef(final Entity project) {
    this.id = this.evalId(project);
    this.url = this.evalUrl(project);
  }

  public String getId() {
    return this.id;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalId(final Entity project) {
    // The id exposed to clients is the shortName property, not an internal entity identifier.
    return PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
  }

  private String evalUrl(final Entity project) {
    return RestAdminUrls.getProjectUrl(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)).toString();
  }
}
