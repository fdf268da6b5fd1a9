/*
 * Represents a role as a "role" XML element with its name, its description and a link to its
 * permissions list, filled either from plain values or from a stored role entity.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "role")
@XmlType(name = "Role")
public class Role {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "permissionsUrl")
  private String permissionsUrl;

  public Role() {
  }

  public Role(final String name, final String description) {
    this.name = name;
    this.description = description;
    // Builds admin/role/{name}/permission; keep this path in step with evalPermissionsUrl so that
    // both constructors produce the same link.
    this.permissionsUrl = UrlUtil.getRestPathUri("admin", "role").addPathElements(name, "permission").addQueryParameters().toString();
  }

  public Role(final Entity role) {
    name = evalName(role);
    description = evalDescription(role);
    permissionsUrl = evalPermissionsUrl(role);
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getPermissionsUrl() {
    return permissionsUrl;
  }

  private String evalName(final Entity role) {
    // A role entity without a name gets "<no role>" as the default, and evalPermissionsUrl passes
    // the same default so its URL matches this name.
    return PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>");
  }

  private String evalDescription(final Entity role) {
    // The description is stored as a blob, so it is read as text through getBlobAsString rather
    // than as a plain property.
    return PrimitiveAssociationSemantics.getBlobAsString(role, "description");
  }

  private String evalPermissionsUrl(final Entity role) {
    return UrlUtil.getRestPathUri("admin", "role").addPathElements(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), "permission").addQueryParameters().toString();
  }
}
