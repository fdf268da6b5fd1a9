/*
 * Throws ForbiddenException when the issue may not be accessed for the given operation, as decided
 * by its Issue persistent class. A null issue returns at once.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsIssueAccessibleSecurityConstraint {
  public static void check(Entity issue, Operation operation) {
    if (EntityOperations.equals(issue, null)) {
      return;
    }
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue)) {
      // For example, READ gives "You have no access to read issue."
      String message = String.format("You have no access to %s issue.", operation.name().toLowerCase());
      throw new ForbiddenException(message);
    }
  }

}
