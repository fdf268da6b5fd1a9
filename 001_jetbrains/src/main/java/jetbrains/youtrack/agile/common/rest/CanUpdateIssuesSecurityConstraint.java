/*
 * Refuses an issue update with a localized ForbiddenException when the issue is null or the
 * current user lacks UPDATE_ISSUE for that issue.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanUpdateIssuesSecurityConstraint {
  public static void check(Entity issue) {
    {
      // The issue itself is passed to hasPermission, so the answer can differ from one issue to
      // another. The board checks, by contrast, ask about PRIVATE_UPDATE_ISSUE without an issue.
      if (EntityOperations.equals(issue, null) || !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ISSUE, issue, CurrentUserResidence.getResident())) {
        throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("canUpdateIssues.You_do_not_have_rights_to_update_issues"));
      }
    }
  }
}
