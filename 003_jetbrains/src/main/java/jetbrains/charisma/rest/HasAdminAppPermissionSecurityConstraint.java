/*
 * Access check that throws ForbiddenException unless the current user holds the ADMIN_APP
 * permission. The permission lookup runs inside a transient session, and the result is tested only
 * after that session has been finished.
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

public class HasAdminAppPermissionSecurityConstraint {
  public static void check() {
    boolean $isNew = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("check_0");
    // Declared outside the try block so the result survives after the session ends.
    boolean hasPermission;
    try {
      // The current user entity is resolved to its persistent class and asked about its own
      // permission, with the same resident passed as the subject.
      hasPermission = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    } catch (Throwable $t) {
      if ($isNew) {
        TransientStoreUtil.abort($t, $session);
      }
      if ($t instanceof RuntimeException) {
        throw ((RuntimeException) $t);
      }
      throw new RuntimeException($t);
    } finally {
      if ($isNew) {
        TransientStoreUtil.commit($session);
      }
    }

    // The check sits after the finally block, so a refusal is thrown after any session opened here
    // has already been committed.
    if (!(hasPermission)) {
      throw new ForbiddenException("You have no access to delete issue.");
    }
  }
}
