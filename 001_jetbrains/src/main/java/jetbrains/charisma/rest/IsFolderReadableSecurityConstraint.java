/*
 * Throws ForbiddenException unless the folder is accessible for READ, as decided by the
 * IssueFolder persistent class. The folder goes straight to that check with no null test here.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsFolderReadableSecurityConstraint {
  public static void check(Entity folder) {
    if (!((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, folder)) {
      throw new ForbiddenException("You don't have access to this folder");
    }
  }

}
