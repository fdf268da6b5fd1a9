/*
 * Guards edits to a work item by asking IssueWorkItemImpl.isWriteAccessible about the given
 * entity. It throws ForbiddenException when that returns false and otherwise returns normally.
 */
package jetbrains.youtrack.timetracking.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;

public class CanEditWorkItemSecurityConstraint {
  public static void check(Entity workItem) {
    if (!(((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(workItem, "IssueWorkItem")).isWriteAccessible(workItem))) {
      throw new ForbiddenException("You do not have permission to edit work item.");
    }
  }
}
