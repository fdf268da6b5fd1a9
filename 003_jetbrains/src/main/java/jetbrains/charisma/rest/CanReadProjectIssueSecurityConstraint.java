/*
 * Asks whether the current user holds the READ_ISSUE permission in the given project, and throws
 * ForbiddenException when the user does not. This is a user-permission query, not an access check
 * on an entity. The session handling matches the sibling constraints: commit, or abort on failure,
 * happens only when no session was current at entry.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadProjectIssueSecurityConstraint {
  public static void check(final Entity __project) {
    boolean hasAccess = false;
    boolean newTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tss = DnqUtils.beginTransientSession("check_0");
    try {
      // The current user comes from CurrentUserResidence and is used both to select the UserImpl
      // instance and as the user whose permission is tested.
      hasAccess = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, __project, CurrentUserResidence.getResident());
    } catch (Throwable e) { // rollback and rethrow
      if (newTransientSession) {
        TransientStoreUtil.abort(e, tss);
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    } finally {
      if (newTransientSession) {
        TransientStoreUtil.commit(tss);
      }
    }

    // The denial is thrown after the finally block, so it never passes through the abort path.
    if (!(hasAccess)) {
      throw new ForbiddenException("You have no rights to read issues in project.");
    }
  }
}
