/*
 * Sets each issue's visibility group to one fixed group, but only when the current user may update
 * that issue. The group's name labels the command in debug output and in the user-facing
 * presentation.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SetVisibilityGroupCommandExecutor extends BaseCommandExecutor{
  private Entity visibilityGroup;

  public SetVisibilityGroupCommandExecutor(final Entity visibilityGroup) {
    this.visibilityGroup = visibilityGroup;
  }

  public String getDebugDescription() {
    // The "All Users" argument is the fallback label passed to the name lookup for the group.
    return PrimitiveAssociationSemantics.<String>get(visibilityGroup, "name", String.class, "All Users");
  }

  public String getPresentation() {
    return "Change visibility group to " + PrimitiveAssociationSemantics.<String>get(visibilityGroup, "name", String.class, "All Users");
  }

  public void execute(final Entity issue) {

    // The UPDATE permission is checked per issue. A refused issue throws SecurityException instead
    // of being skipped, so the caller sees the failure.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), issue)) {
      // The many-to-one setter keeps both ends in step: the issue's permittedGroup and the group's
      // securedIssues.
      UndirectedAssociationSemantics.setManyToOne(visibilityGroup, "securedIssues", "permittedGroup", issue);
    } else {
      throw new SecurityException("You don't have rights to update visibility group for this issue");
    }
  }

  /**
   * Ties this command to the visible-to field.
   */
  public BaseField getField() {
    return PredefinedField.VISIBLE_TO;
  }
}
