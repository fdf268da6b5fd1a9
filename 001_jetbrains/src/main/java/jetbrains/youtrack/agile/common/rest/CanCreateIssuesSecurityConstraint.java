/*
 * Guards issue creation: check returns normally only for a non-null project on which the current
 * resident user holds the create-issue permission, and throws a forbidden error otherwise.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanCreateIssuesSecurityConstraint {

  public CanCreateIssuesSecurityConstraint() {
  }

  public static void check(Entity p) {
    // The null test comes first and short-circuits, so a missing project never reaches the
    // permission lookup.
    if (!EntityOperations.equals(p, null) && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, p, CurrentUserResidence.getResident())) {
      return;
    }
    throw new ForbiddenException("You do not have rights to create issues");
  }

}
