/*
 * Chooses the permission needed to create or edit a user profile and checks it through
 * RequirePermissionSecurityConstraint with no project name. A null user means creation
 * (CREATE_USER), the current user means UPDATE_PROFILE, and anyone else means
 * UPDATE_NOT_OWN_PROFILE.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.entitystore.Entity;

public class RequirePermissionToCreateUpdateUserProfileSecurityConstraint {
  public static void check(Entity user) {
    jetbrains.charisma.persistence.security.Permission permission = jetbrains.charisma.persistence.security.Permission.CREATE_USER;
    if (!EntityOperations.equals(user, null)) {
      if (EntityOperations.equals(CurrentUserResidence.getResident(), user)) {
        permission = jetbrains.charisma.persistence.security.Permission.UPDATE_PROFILE;
      } else {
        permission = jetbrains.charisma.persistence.security.Permission.UPDATE_NOT_OWN_PROFILE;
      }
    }
    RequirePermissionSecurityConstraint.check(permission, null);
  }
}
