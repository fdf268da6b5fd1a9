/*
 * Maps a stored user entity to a "user" XML element with the login, the name and contact fields,
 * the last access time, and links to the user's groups and roles resources. The constructor reads
 * each property once through PrimitiveAssociationSemantics. The two link URLs are built from the
 * login, so they depend on the same default as the login field.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "user")
@XmlType(name = "UserBean")
public class UserBean {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlAttribute(name = "email")
  private String email;
  @XmlAttribute(name = "jabber")
  private String jabber;
  @XmlAttribute(name = "lastAccess")
  private Long lastAccess;
  @XmlAttribute(name = "groupsUrl")
  private String groupsUrl;
  @XmlAttribute(name = "rolesUrl")
  private String rolesUrl;

  public UserBean() {
  }

  public UserBean(final Entity user) {
    login = evalLogin(user);
    fullName = evalFullName(user);
    email = evalEmail(user);
    jabber = evalJabber(user);
    lastAccess = evalLastAccess(user);
    groupsUrl = evalGroupsUrl(user);
    rolesUrl = evalRolesUrl(user);
  }

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }

  public String getJabber() {
    return jabber;
  }

  public Long getLastAccess() {
    return lastAccess;
  }

  public String getGroupsUrl() {
    return groupsUrl;
  }

  public String getRolesUrl() {
    return rolesUrl;
  }

  private String evalLogin(final Entity user) {
    // A user without a login gets "<no user>" as the default; evalGroupsUrl and evalRolesUrl pass
    // the same default so their links agree with this field.
    return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalFullName(final Entity user) {
    // Optional fields default to null, and JAXB leaves out a null attribute, so a user without a
    // full name, email or jabber account simply lacks that attribute.
    return PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalEmail(final Entity user) {
    return PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalJabber(final Entity user) {
    return PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private Long evalLastAccess(final Entity user) {
    // Reads the "lastLoggenIn" property through the untyped get and casts the result, so the
    // stored value must be a Long or null.
    return (Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null);
  }

  private String evalGroupsUrl(final Entity user) {
    // Gives admin/user/{login}/group; for example, login "jdoe" becomes admin/user/jdoe/group.
    // evalRolesUrl differs only in the last path element.
    return UrlUtil.getRestPathUri("admin", "user").addPathElements(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "group").addQueryParameters().toString();
  }

  private String evalRolesUrl(final Entity user) {
    return UrlUtil.getRestPathUri("admin", "user").addPathElements(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), "role").addQueryParameters().toString();
  }
}
