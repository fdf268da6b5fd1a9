/*
 * Decides whether a parsed field value may be used, based on whether the current user may read
 * issues. A project matcher is checked against its project, an issue id value against the project
 * of its issue, and any other value always passes.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueIdFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.IssueIdProjectMatcher;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class HasIssuePermissionPredicate implements IPredicate<IFieldValue> {
  @Override
  public boolean matches(IFieldValue value) {
    // The project matcher test comes before the issue id test, and its project is passed on
    // unchanged.
    if (value instanceof IssueIdProjectMatcher) {
      IssueIdProjectMatcher matcher = (IssueIdProjectMatcher) value;
      return hasPermission(matcher.getProject());
    }
    if (value instanceof BaseIssueIdFieldValue) {
      BaseIssueIdFieldValue field = (BaseIssueIdFieldValue) value;
      Entity issue = field.getFieldValue();
      // If the issue is null, the project is null too, and hasPermission then uses the check that
      // takes no project.
      return hasPermission(EntityOperations.equals(issue, null) ? null : AssociationSemantics.getToOne(issue, "project"));
    }
    return true;
  }

  private boolean hasPermission(Entity project) {
    // With a project, READ_ISSUE is checked in that project. With null, the overload without a
    // project is used. The current resident is passed both as the user entity and as the last
    // argument.
    return !EntityOperations.equals(project, null) ? ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, project, CurrentUserResidence.getResident()) : ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident());
  }
}
