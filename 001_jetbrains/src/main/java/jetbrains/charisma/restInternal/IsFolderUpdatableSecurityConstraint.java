/*
 * Guards folder reordering: a null folder passes unchecked, and otherwise a ForbiddenException
 * with a fixed message is thrown when the current check of UPDATE access on the folder fails.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IsFolderUpdatableSecurityConstraint {
  public static void check(final Entity folder) {
    if (EntityOperations.equals(folder, null)) {
      return;
    }
    boolean hasPermission = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, folder);
    if (!(hasPermission)) {
      String message = "You have no permissions to reorder the issues";
      throw new ForbiddenException(message);
    }
  }
}
