/*
 * Throws ForbiddenException unless the current user holds a permission. The check is global when
 * no project is given and project-scoped otherwise, and the message names the permission in
 * lowercase humanized form.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class HasPermissionSecurityConstraint {
  public static void check(Permission permission, Entity project) {
    // A null project selects the global hasPermission overload, which takes no project argument.
    if (EntityOperations.equals(project, null)) {
      if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, CurrentUserResidence.getResident())) {
        String message = String.format("You have no permission to %s.", permission.getLowercasedHumanizedName());
        throw new ForbiddenException(message);
      }
    } else if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(permission, project, CurrentUserResidence.getResident())) {
      // Reads the project's shortName property, with null as the default, so the message says
      // which project denied the permission.
      String message = String.format("In project %s you have no permission to %s.", PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), permission.getLowercasedHumanizedName());
      throw new ForbiddenException(message);
    }

  }

}
