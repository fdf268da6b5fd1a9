/*
 * Holds a short reference to a role, made of its name and its admin/role/{name} URL from
 * RestAdminUrls, built either from a plain name or from a stored role entity.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

/**
 * Shares the root element name "role" with Role, while the XmlType name keeps the two schema types
 * apart.
 */
@XmlRootElement(name = "role")
@XmlType(name = "RoleRef")
public class RoleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public RoleRef() {
  }

  public RoleRef(final String name) {
    this.name = name;
    this.url = RestAdminUrls.getRoleUrl(name).toString();
  }

  public RoleRef(final Entity role) {
    name = evalName(role);
    url = evalUrl(role);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(final Entity role) {
    return PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>");
  }

  private String evalUrl(final Entity role) {
    // Reads the name again with the same "<no role>" default as evalName, so the url always points
    // at the role that the name attribute reports.
    return RestAdminUrls.getRoleUrl(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>")).toString();
  }
}
