/*
 * Throws a ForbiddenException with a fixed English message when the board is null or refuses
 * canCreateSprint; returning normally allows sprint creation.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class CanCreateSprintSecurityConstraint {
  public static void check(Entity agile) {
    {
      // The null test comes first, so canCreateSprint is never called for a missing board.
      if (EntityOperations.equals(agile, null) || !((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canCreateSprint(agile)) {
        throw new ForbiddenException("You do not have access rights");
      }
    }
  }
}
