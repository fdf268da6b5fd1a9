/*
 * Lets a REST call proceed only when the current user holds the application-wide ADMIN_APP
 * permission, and throws ForbiddenException otherwise. The check runs in a transient session that
 * is opened and finished here only when the thread has none.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MustBeRootSecurityConstraint {
  public static void check() {
    final boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("check_0");
    try {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
        throw new ForbiddenException("You must be administrator.");
      }
    } catch (Throwable t) {
      if (newTransientSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      // Runtime exceptions such as the ForbiddenException above pass through unwrapped; anything
      // else is wrapped in a RuntimeException.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }
}
