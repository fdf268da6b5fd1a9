/*
 * Throws UnauthorizedException when no current user is set; that is the only condition this check
 * tests.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.webr.rpc.rest.runtime.UnauthorizedException;

public class IsLoggedInSecurityConstraint {
  public static void check() {
    if (EntityOperations.equals(CurrentUserResidence.getResident(), null)) {
      throw new UnauthorizedException("You are not logged in.");
    }
  }

}
