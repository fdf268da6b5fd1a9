/*
 * A single static check that throws ForbiddenException to stop the request; returning normally
 * means the change may go ahead.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Guards changes to an agile board's backlog, a saved search the current user must be allowed to
 * update.
 */
public class IsBacklogUpdatebleSecurityConstraint {
  public static void check(@Nullable Entity backlog) {
    // The missing-backlog case is tested first, because the permission check below needs an entity
    // to cast and query.
    if (EntityOperations.equals(backlog, null)) {
      throw new ForbiddenException("The board has no backlog.");
    }
    // The rights come from the saved search itself, through its IssueFolder persistent class,
    // which is asked about the UPDATE operation.
    if (!(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(backlog, "IssueFolder")).isFolderAccessible(Operation.UPDATE, backlog))) {
      throw new ForbiddenException("You have no rights to update the backlog " + PrimitiveAssociationSemantics.get(backlog, "name", String.class, null) + ".");
    }
  }
}
