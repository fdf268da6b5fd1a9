/*
 * Maps a stored group entity to a "userGroup" XML element carrying its name, whether new users
 * join it automatically, its description and the URL of its roles resource. The name and the roles
 * URL share one default, so they stay consistent.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupBean")
public class UserGroupBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "autoJoin")
  private boolean autoJoin;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "rolesUrl")
  private String rolesUrl;

  public UserGroupBean() {
  }

  public UserGroupBean(final Entity group) {
    name = evalName(group);
    autoJoin = evalAutoJoin(group);
    description = evalDescription(group);
    rolesUrl = evalRolesUrl(group);
  }

  public String getName() {
    return name;
  }

  public boolean getAutoJoin() {
    return autoJoin;
  }

  public String getDescription() {
    return description;
  }

  public String getRolesUrl() {
    return rolesUrl;
  }

  private String evalName(final Entity group) {
    // A group without a name is reported as "All Users", and evalRolesUrl uses the same default so
    // its link matches.
    return PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
  }

  private boolean evalAutoJoin(final Entity group) {
    // The autoJoin attribute reports the stored "addNewUser" flag.
    return PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null).booleanValue();
  }

  private String evalDescription(final Entity group) {
    return PrimitiveAssociationSemantics.get(group, "description", String.class, null);
  }

  private String evalRolesUrl(final Entity group) {
    // Gives admin/group/{name}/role; for example, group "devs" becomes admin/group/devs/role.
    return UrlUtil.getRestPathUri("admin", "group").addPathElements(PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"), "role").addQueryParameters().toString();
  }
}
