/*
 * Maps a user-group entity to a minimal userGroup element holding only its name and URL, a lighter
 * form of the full group view. The constructor reads both values inside a transient session, which
 * it commits or aborts only when it created it, and rethrows failures as unchecked exceptions.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "userGroup")
@XmlType(name = "userGroup", propOrder = {
  "url",
  "name"
})
@XmlSeeAlso({

})
public class UserGroupRef {
  @XmlAttribute()
  private String name;

  @XmlAttribute()
  private String url;

  public UserGroupRef() {
  }

  public UserGroupRef(Entity group) {
    // Ownership is fixed before the session begins, so an outer session is never committed or
    // aborted here.
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("UserGroupRef_0");

    try {
      this.name = UserGroupRef.evalName(group);
      this.url = UserGroupRef.evalUrl(group);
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

  private static String evalName(Entity group) {
    return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
  }

  private static String evalUrl(Entity group) {
    // Returns the group URL itself, with no path element appended, keyed by the name read with the
    // 'All Users' default.
    return RestAdminUrls.getUserGroupUrl((String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"));
  }
}
