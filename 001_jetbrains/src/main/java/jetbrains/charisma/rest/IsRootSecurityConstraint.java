/*
 * Throws ForbiddenException unless the current user holds the ADMIN_APP permission.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsRootSecurityConstraint {
  public static void check() {
    // The permission is checked without a project, the same global form
    // HasPermissionSecurityConstraint uses for a null project.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()))) {
      throw new ForbiddenException("You must be administrator.");
    }
  }

}
