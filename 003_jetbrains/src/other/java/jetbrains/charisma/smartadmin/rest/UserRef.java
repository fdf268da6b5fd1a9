/*
 * Maps a user entity to a minimal user element holding just the login and the user's URL, for
 * places that only link to a user. Values are read in the constructor inside a transient session,
 * which is committed or aborted only if no session was open when it was called.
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

@XmlRootElement(name = "user")
@XmlType(name = "user", propOrder = {
  "url",
  "login"
})
@XmlSeeAlso({

})
public class UserRef {
  @XmlAttribute()
  private String login;

  @XmlAttribute()
  private String url;

  public UserRef() {
  }

  public UserRef(Entity user) {
    final boolean ownSession = (DnqUtils.getCurrentTransientSession() == null);
    TransientStoreSession session = DnqUtils.beginTransientSession("UserRef_0");

    try {
      this.login = UserRef.evalLogin(user);
      this.url = UserRef.evalUrl(user);
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, session);
      }
      // A RuntimeException is rethrown as is; any other Throwable, including an Error, is wrapped
      // in one.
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

  private static String evalUrl(Entity user) {
    // The URL is keyed by login with the same '<no user>' default as evalLogin, so it agrees with
    // the login attribute.
    return RestAdminUrls.getUserUrl((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
  }
}
