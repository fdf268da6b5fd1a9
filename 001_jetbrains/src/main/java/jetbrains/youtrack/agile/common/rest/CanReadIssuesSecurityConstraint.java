/*
 * Allows reading issues from a folder only when the folder is present and accessible for READ by
 * the current user; otherwise throws a ForbiddenException with a localized message.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadIssuesSecurityConstraint {
  public static void check(Entity folder) {
    {
      // A null folder is refused before the accessibility lookup runs, so isFolderAccessible is
      // never asked about a missing folder.
      if (EntityOperations.equals(folder, null) || !((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.READ, CurrentUserResidence.getResident(), folder)) {
        throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("canReadIssues.You_do_not_have_rights_to_read_issues"));
      }
    }
  }
}
