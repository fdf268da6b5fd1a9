/*
 * Throws UnauthorizedException when there is no current user or the current user is a guest.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.rpc.rest.runtime.UnauthorizedException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsNotGuestSecurityConstraint {
  public static void check() {
    // The null test comes first and || short-circuits, so isGuest is reached only with an existing
    // resident.
    if (EntityOperations.equals(CurrentUserResidence.getResident(), null) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      throw new UnauthorizedException("You have no access to this resource. Try to log in.");
    }
  }

}
