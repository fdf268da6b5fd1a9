/*
 * Maps one attachment entity to the JAXB "fileUrl" element. The constructor reads the id, file
 * URL, name, author login, permitted group name and creation time once; the getters only return
 * those values.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

@XmlRootElement(name = "fileUrl")
@XmlType(name = "IssueAttachment")
public class IssueAttachment {
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "url")
  private String url;
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "authorLogin")
  private String authorLogin;
  @XmlAttribute(name = "group")
  private String group;
  /**
   * Boxed Long, filled by evalCreated with 0 passed as the default.
   */
  @XmlAttribute(name = "created")
  private Long created;

  public IssueAttachment() {
    // Empty constructor is required by JAXB
  }

  public IssueAttachment(final Entity it) {
    this.id = evalId(it);
    this.url = evalUrl(it);
    this.name = evalName(it);
    this.authorLogin = evalAuthorLogin(it);
    this.group = evalGroup(it);
    this.created = evalCreated(it);
  }

  public String getId() {
    return this.id;
  }

  public String getUrl() {
    return this.url;
  }

  public String getName() {
    return this.name;
  }

  public String getAuthorLogin() {
    return this.authorLogin;
  }

  public String getGroup() {
    return this.group;
  }

  public Long getCreated() {
    return this.created;
  }

  private String evalId(final Entity it) {
    // The id string comes from the application's central manager, not from a property of the
    // entity.
    return BaseApplication.getCentralManager().toIdString(it);
  }

  private String evalUrl(final Entity it) {
    return UrlUtil.getPersistentFileUrl(it, null, null, false, false);
  }

  private String evalName(final Entity it) {
    return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
  }

  private String evalAuthorLogin(final Entity it) {
    // Passes "<no user>" as the default login for the author.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "author"), "login", String.class, "<no user>");
  }

  private String evalGroup(final Entity it) {
    // Passes the all-users group name in the current locale as the default value for the permitted
    // group's name.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
  }

  private Long evalCreated(final Entity it) {
    return (Long) PrimitiveAssociationSemantics.get(it, "created", 0L);
  }
}
