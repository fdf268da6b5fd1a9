/*
 * Builds a JAXB-mapped snapshot of a user entity, written as a user element whose values are all
 * XML attributes. The entity constructor opens a transient session, copies each property through a
 * static eval helper, and commits or aborts only a session it opened itself. The two link
 * attributes are derived from the login, so they follow any change to it.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "user")
@XmlType(name = "user", propOrder = {
  "roles_url",
  "groups_url",
  "lastAccess",
  "jabber",
  "email",
  "fullName",
  "login"
})
@XmlSeeAlso({

})
public class User {
  @XmlAttribute()
  private String login;

  @XmlAttribute()
  private String fullName;

  @XmlAttribute()
  private String email;

  @XmlAttribute()
  private String jabber;

  // Boxed so that an unset value can stay null, and JAXB leaves a null attribute out of the
  // output.
  @XmlAttribute()
  private Long lastAccess;

  @XmlAttribute()
  private String groups_url;

  @XmlAttribute()
  private String roles_url;

  // JAXB needs this no-argument constructor to unmarshal. Attribute names default to the field
  // names, so renaming a field changes the XML.
  public User() {
  }

  public User(Entity user) {
    // Ownership is fixed before the session begins, so only a session started here is committed or
    // aborted. An enclosing caller's session is left to that caller.
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("User_0");

    try {
      this.login = User.evalLogin(user);
      this.fullName = User.evalFullName(user);
      this.email = User.evalEmail(user);
      this.jabber = User.evalJabber(user);
      this.lastAccess = User.evalLastAccess(user);
      this.groups_url = User.evalGroups_url(user);
      this.roles_url = User.evalRoles_url(user);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private static String evalLogin(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private static String evalFullName(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private static String evalEmail(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private static String evalJabber(Entity user) {
    return (String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null);
  }

  private static Long evalLastAccess(Entity user) {
    // This overload passes no target class, so the stored value is cast straight to Long.
    return (Long) PrimitiveAssociationSemantics.get(user, "lastLoggenIn", null);
  }

  private static String evalGroups_url(Entity user) {
    // Login is read again with the same '<no user>' default as evalLogin. For login jdoe, the
    // result is jdoe's user URL extended by the path element group.
    return RestAdminUrls.getUserUrl((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).addPathElements("group").toString();
  }

  private static String evalRoles_url(Entity user) {
    return RestAdminUrls.getUserUrl((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>")).addPathElements("role").toString();
  }
}
