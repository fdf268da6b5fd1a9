/*
 * Throws ForbiddenException when an issue comment may not be accessed for the given operation,
 * naming the operation in lowercase. A null comment returns at once with no check.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsCommentAccessibleSecurityConstraint {
  public static void check(Entity comment, Operation operation) {
    if (EntityOperations.equals(comment, null)) {
      return;
    }
    // Access is decided by the comment's IssueComment persistent class, given the operation and
    // the comment.
    if (!((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(operation, comment)) {
      String message = String.format("You don't have permissions to %s this comment.", operation.name().toLowerCase());
      throw new ForbiddenException(message);
    }
  }

}
