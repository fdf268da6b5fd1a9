/*
 * Cell for the keyword that selects a command type. Its error flag and its displayed text depend
 * on what the current user may do with the context's selected issues for the kind of command:
 * link, star or unstar, comment, delete, vote, unvote, or a generic update. There is also a check
 * that a remove command does not empty a field that a selected project requires. When a check
 * fails, `getText` returns a localized explanation instead of the token text. All these checks
 * apply only when the "applicationMetaData" bean is defined; otherwise the cell is never in error
 * and shows its plain text.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import jetbrains.charisma.customfields.complex.common.ComplexCommandExecutor;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.UserCommandExecutor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class CommandTypeCell extends AbstractTokensCell {
  public CommandTypeCell(int startToken, int endToken, @NotNull CommandType commandType) {
    // The command type is passed as the cell's value; the final argument is left null.
    super(startToken, endToken, commandType, null);
  }

  public String getDebugDescription() {
    return "commandType:" + this.getText();
  }

  public String getUnderlineStyle() {
    return "keyword";
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // Delegates to `addAllSuggestions`, so this cell offers the same suggestions as the general
    // collector path, whatever the position.
    return addAllSuggestions(collector, pos);
  }

  public boolean isError() {
    // Without the "applicationMetaData" bean, no permission checks apply.
    if (!(ServiceLocator.beanDefined("applicationMetaData"))) {
      return false;
    }
    // The first kind that matches decides the result, so a link, star, comment, vote or unvote
    // type never reaches the generic UPDATE check below.
    if (commandType.isLink()) {
      return !(getContext().isSelectedIssuesAccessible(Operation.LINK));
    }
    if (isStarUnstar()) {
      return !(getContext().isSelectedIssuesAccessible(Operation.UPDATE_WATCHES));
    }
    // Comments are checked against project-level permission for the selected issues' projects
    // rather than a per-issue operation.
    if (commandType.isPredefined() && commandType.getPredefinedCommandType() == PredefinedCommandType.comment) {
      return !(getContext().hasPermissionForSelectedIssuesProjects(Permission.CREATE_COMMENT));
    }
    // A delete is in error for a single draft issue, when other commands with executors share the
    // list, or without DELETE access. A delete that passes these checks still falls through to the
    // UPDATE check.
    if (isDeleteIssueCommandTypeCell() && (isDraftIssue() || isNotAloneDeleteCommand() || !(getContext().isSelectedIssuesAccessible(Operation.DELETE)))) {
      return true;
    }
    if (isPredefinedCommand(PredefinedCommandType.vote)) {
      return !(getContext().isSelectedIssuesAccessible(Operation.READ)) || !(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canVote(CurrentUserResidence.getResident(), i);
        }
      }));
    }
    if (isPredefinedCommand(PredefinedCommandType.unvote)) {
      return !(getContext().isSelectedIssuesAccessible(Operation.READ)) || !(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity i) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canUnvote(CurrentUserResidence.getResident(), i);
        }
      }));
    }
    // Any other type, including a delete that passed its own checks, needs UPDATE access on the
    // selected issues.
    if (!(getContext().isSelectedIssuesAccessible(Operation.UPDATE))) {
      return true;
    }
    // A remove command is in error if it would empty a field that some selected project does not
    // allow to be empty.
    if (!(EntityOperations.equals(this.getUnremovableField(), null))) {
      return true;
    }
    return false;
  }

  private boolean isStarUnstar() {
    // Because && binds tighter than ||, this is true for predefined types in the STAR category, or
    // for the `unstar` type itself.
    return commandType.isPredefined() && PredefinedField.STAR.equals(commandType.getPredefinedCommandType().getCategory()) || PredefinedCommandType.unstar.equals(commandType.getPredefinedCommandType());
  }

  /**
   * Checks here run in a different order from `isError`: UPDATE access is tested before the delete
   * messages. A comment type has no branch of its own, so it gets the update message. The first
   * failing check yields a localized message; otherwise the token text is used.
   */
  public String getText() {
    if (ServiceLocator.beanDefined("applicationMetaData")) {
      if (commandType.isLink()) {
        if (!(getContext().isSelectedIssuesAccessible(Operation.LINK))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_link_selected_issues");
        }
      } else if (isStarUnstar()) {
        // Unlike `isError`, the star warning is not shown when the command targets only the
        // current user.
        if (!(getContext().isSelectedIssuesAccessible(Operation.UPDATE_WATCHES)) && !(isCommandForMe())) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_star_selected_issues");
        }
      } else if (isPredefinedCommand(PredefinedCommandType.vote)) {
        if (!(getContext().isSelectedIssuesAccessible(Operation.READ))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permission_to_vote_for_issue");
        } else if (!(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity i) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canVote(CurrentUserResidence.getResident(), i);
          }
        }))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_vote_for_selected_issue_s");
        }
      } else if (isPredefinedCommand(PredefinedCommandType.unvote)) {
        if (!(getContext().isSelectedIssuesAccessible(Operation.READ))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permission_to_unvote_issue");
        } else if (!(getContext().allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity i) {
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).canUnvote(CurrentUserResidence.getResident(), i);
          }
        }))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_can_t_unvote_selected_issue_s");
        }
      } else if (!(getContext().isSelectedIssuesAccessible(Operation.UPDATE))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_update_selected_issues");
      } else if (isDeleteIssueCommandTypeCell()) {
        if (!(getContext().isSelectedIssuesAccessible(Operation.DELETE))) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.You_do_not_have_permissions_to_delete_selected_issues");
        } else if (isNotAloneDeleteCommand()) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Delete_command_should_be_executed_alone");
        } else if (isDraftIssue()) {
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Delete_command_cannot_be_applied_to_draft_issue_Use_Clear_draft_instead");
        }
      } else {
        Entity f;
        if (!(EntityOperations.equals(f = this.getUnremovableField(), null))) {
          // The message arguments are the field prototype's display name and the project name,
          // with the null-name default when the project has no name.
          return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CommandTypeCell.Field_{0}_cannot_be_empty_in_project_{1}", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(f, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(f, "prototype")), PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(f, "project"), "name", String.class, IssueFolderImpl.getNullName()));
        }

      }
    }
    return super.getText();
  }

  protected boolean isCommandForMe() {
    // True only when the executor is a user executor and every listed user is the current
    // resident.
    UserCommandExecutor e = castIfInstance(command.getCommandExecutor(), UserCommandExecutor.class);
    if (e != null) {
      return ListSequence.fromList(e.getUsers()).all(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return EntityOperations.equals(it, CurrentUserResidence.getResident());
        }
      });
    }
    return false;
  }

  public boolean isDeleteIssueCommandTypeCell() {
    return isPredefinedCommand(PredefinedCommandType.delete);
  }

  private boolean isPredefinedCommand(PredefinedCommandType type) {
    return (commandType.isPredefined() && commandType.getPredefinedCommandType() == type);
  }

  private boolean isNotAloneDeleteCommand() {
    // Counts every other command in the same list that has an executor; commands without one do
    // not make delete non-alone.
    ICommandList commandList = getCommand().getCommandList();
    for (ICommand command : Sequence.fromIterable(commandList.getCommands())) {
      if (command == getCommand()) {
        continue;
      }
      if (command.getCommandExecutor() != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when exactly one issue is selected, it is not removed, and it is a draft.
   */
  private boolean isDraftIssue() {
    Iterator<Entity> iterator = Sequence.fromIterable(getContext().getSelectedIssues()).iterator();
    if (!(iterator.hasNext())) {
      return false;
    }
    Entity issue = iterator.next();
    // A second issue means a multi-selection, which is never treated as a draft here.
    if (iterator.hasNext()) {
      return false;
    }
    if (EntityOperations.isRemoved(issue)) {
      return false;
    }
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue);
  }

  /**
   * Only `remove` commands with a complex executor are checked. The executor's field is cast to a
   * categorized custom field, and the first selected project whose project field has `canBeEmpty`
   * false is returned. Any other case returns null.
   */
  private Entity getUnremovableField() {
    if (!commandType.isPredefined() || commandType.getPredefinedCommandType() != PredefinedCommandType.remove) {
      return null;
    }
    if (command.getCommandExecutor() instanceof ComplexCommandExecutor) {
      ComplexCommandExecutor executor = (ComplexCommandExecutor) command.getCommandExecutor();
      CategorizedCustomField categorizedCustomField = (CategorizedCustomField) executor.getField();
      Entity prototype = categorizedCustomField.getCustomFieldPrototype();
      for (Entity project : SetSequence.fromSet(getContext().getSelectedProjects())) {
        // Resolves the project-specific custom field for this prototype, which carries the
        // `canBeEmpty` setting.
        Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
        if (!(((boolean) PrimitiveAssociationSemantics.get(pcf, "canBeEmpty", Boolean.class, null)))) {
          return pcf;
        }
      }
    }
    return null;
  }

  // returns the object cast to the given type, or null if it is not an instance of it
  private static <T> T castIfInstance(Object o, Class<T> type) {
    // The cast is unchecked, but `isInstance` guarantees it holds.
    return type.isInstance(o) ? (T) o : null;
  }
}
