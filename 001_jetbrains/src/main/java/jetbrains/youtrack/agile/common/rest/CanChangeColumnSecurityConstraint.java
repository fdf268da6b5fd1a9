/*
 * Blocks moving an issue into a sprint's initial column when two things hold: the current user
 * lacks PRIVATE_UPDATE_ISSUE, and the board's state field is private. Even then, the move is
 * allowed if that column is one of the project field's default values. The project comes from the
 * given short name or, failing that, from the board's default project for new issues. Returning
 * normally allows the move; refusal is signalled only by a LocalizedLogicException.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

public class CanChangeColumnSecurityConstraint {
  public static void check(Entity sprint, String projectShortName) {
    // The board is reached through the sprint's 'agile' link, and both the project fallback and
    // the state-prototype lookups depend on it.
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    Entity project = null;

    // An empty short name is treated like null, so both fall back to the board's default project.
    if (projectShortName != null && projectShortName.length() != 0) {
      project = ProjectImpl.findProject(projectShortName);
    } else {
      project = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getDefaultProjectToCreateIssue(agile);
    }
    // A restriction applies only when both conditions hold. Users with PRIVATE_UPDATE_ISSUE, and
    // boards whose state prototype is not private, pass without further checks.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.PRIVATE_UPDATE_ISSUE, CurrentUserResidence.getResident()) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "CustomFieldPrototype")).isPrivate(AssociationSemantics.getToOne(agile, "statePrototype"))) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(agile, "statePrototype"));
      // If the state field is not attached to the chosen project, there is nothing to restrict and
      // the move is allowed.
      if (EntityOperations.equals(projectCustomField, null)) {
        return;
      }

      Entity agileColumn = ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getInitialColumn(sprint);
      // The sprint's initial column is matched by name to the board's column for this project, so
      // the comparison below uses the project's own column entity.
      final Entity column = AgileExt.getColumnForProject(agile, project, ((String) PrimitiveAssociationSemantics.get(agileColumn, "name", String.class, null)));
      Iterable<Object> defaultValues = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getDefaultValues(projectCustomField);

      // One default value equal to the column is enough to allow the move; only when none matches
      // is the exception thrown.
      if (!Sequence.fromIterable(defaultValues).any(new IWhereFilter<Object>() {
        public boolean accept(Object it) {
          return EntityOperations.equals(it, column);
        }
      })) {
        throw new LocalizedLogicException(new LocalizationObject("canMoveIssueToDefaultColumn.You_do_not_have_access_to_change_column"));
      }
    }
  }
}
