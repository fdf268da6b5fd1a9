/*
 * Checks a permission for the current user, scoped to a project when the shortName finds one. If
 * no project is found, the permission is checked globally. If the project is archived, only
 * application-admin counts. Otherwise the permission is checked inside that project. A failed
 * check throws ForbiddenException.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequirePermissionSecurityConstraint {
  public static void check(jetbrains.charisma.persistence.security.Permission permission, String projectShortName) {
    final Entity project = ProjectImpl.findProject(projectShortName);
    final boolean result;
    if (EntityOperations.equals(project, null)) {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident());
    } else if ((boolean) PrimitiveAssociationSemantics.<Boolean>get(project, "archived", Boolean.class, ((Boolean) null))) {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(jetbrains.charisma.persistence.security.Permission.ADMIN_APP, CurrentUserResidence.getResident());
    } else {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, project, CurrentUserResidence.getResident());
    }
    // The message names the permission and the current login, for example "You do not have
    // permissions to <humanized name>. You are logged in as <login>". It shows "<no user>" when
    // the login is unset.
    if (!result) {
      throw new ForbiddenException("You do not have permissions to " + permission.getLowercasedHumanizedName() + ". You are logged in as " + (String) PrimitiveAssociationSemantics.<String>get(CurrentUserResidence.getResident(), "login", String.class, "<no user>"));
    }
  }
}
