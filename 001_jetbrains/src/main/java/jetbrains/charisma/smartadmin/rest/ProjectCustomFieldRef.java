/*
 * Serializes a project-level custom field as a projectCustomField element. The field entity links
 * to a prototype, which supplies the displayed name, and to a project. The project's shortName is
 * combined with the prototype name to build the url through RestAdminUrls.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomFieldRef")
public class ProjectCustomFieldRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public ProjectCustomFieldRef() {
  }

  public ProjectCustomFieldRef(final Entity field) {
    this.name = this.evalName(field);
    this.url = this.evalUrl(field);
  }

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalName(final Entity field) {
    // The name is not stored on the field itself; it is read through the field's to-one prototype
    // link.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  private String evalUrl(final Entity field) {
    // The url needs both linked entities: the project's shortName picks the project and the
    // prototype name picks the field within it. For example, a project with shortName ABC and
    // prototype Priority leads to getProjectCustomFieldUrl("ABC", "Priority").
    return RestAdminUrls.getProjectCustomFieldUrl(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "project"), "shortName", String.class, null), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)).toString();
  }
}
