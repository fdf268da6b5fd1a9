/*
 * Turns a user-group entity into a userGroup element carrying its name, description and a link to
 * the group's roles. The constructor opens a transient session, reads each attribute through a
 * static helper, and commits or aborts only when no session was active before the call.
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

@XmlRootElement(name = "userGroup")
@XmlType(name = "userGroup", propOrder = {
  "roles_Url",
  "description",
  "name"
})
@XmlSeeAlso({

})
public class UserGroup {
  @XmlAttribute()
  private String name;

  @XmlAttribute()
  private String description;

  @XmlAttribute()
  private String roles_Url;

  public UserGroup() {
  }

  public UserGroup(Entity group) {
    // Decided up front; a call nested inside an existing session leaves commit and abort to the
    // outer code.
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("UserGroup_0");

    try {
      this.name = UserGroup.evalName(group);
      this.description = UserGroup.evalDescription(group);
      this.roles_Url = UserGroup.evalRoles_Url(group);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, session);
      }
      // A RuntimeException passes through unchanged; other throwables are wrapped so the
      // constructor declares no checked exceptions.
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

  private static String evalName(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
  }

  private static String evalDescription(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "description", String.class, null);
  }

  private static String evalRoles_Url(Entity group) {
    // The name is read with the same 'All Users' default as evalName, so the link matches the name
    // attribute; role is appended to the group URL.
    return RestAdminUrls.getUserGroupUrl((String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")).addPathElements("role").toString();
  }

}
