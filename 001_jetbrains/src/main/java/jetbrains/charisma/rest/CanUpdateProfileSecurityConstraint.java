/*
 * Throws ForbiddenException unless the check passes. It reads the current user from
 * CurrentUserResidence, uses that user to look up the "User" persistent class instance, and asks
 * canUpdateProfile with the target user and the current user.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanUpdateProfileSecurityConstraint {
  public static void check(Entity user) {
    // The current user may update the profile of the given user (see UserImpl.canUpdateProfile).
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).canUpdateProfile(user, CurrentUserResidence.getResident()))) {
      throw new ForbiddenException("You have no rights to update user profile.");
    }
  }

}
