/*
 * Guards a REST endpoint: it throws ForbiddenException unless the current user holds the
 * application-admin permission or the create-project permission. Either one is enough, and the
 * method returns normally when one is held.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequireAdminOrCreateProjectPermissionSecurityConstraint {
  public static void check() {
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(jetbrains.charisma.persistence.security.Permission.ADMIN_APP, CurrentUserResidence.getResident()) &&
      !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(jetbrains.charisma.persistence.security.Permission.CREATE_PROJECT, CurrentUserResidence.getResident())) {
      throw new ForbiddenException("You do not have permissions to access this resource.");
    }
  }
}
