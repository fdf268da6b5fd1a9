/*
 * Offers a workflow event as a value of the ACTION command, decides whether a command list may run
 * it, and builds the executor that does. canCreateExecutor runs its checks in order, each able to
 * stop with false: update access to the selected issues, the first selected issue not being a
 * draft, no other command in the list having an executor, and at least one action rule, on every
 * selected project, that can handle this event. create then pairs the resolved command field with
 * the event in a StatelessEventCommandExecutor, and getAloneField hands out one shared instance.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StatelessActionRule;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatelessEventFieldValue extends EventFieldValue {
  public static final Iterable<String> ACTION_TREES = Sequence.<String>singleton("ACTION");

  /**
   * Static, so every value of this type returns this same instance from getAloneField.
   */
  static private final EventAloneCustomField ALONE_FIELD = new StatelessEventAloneCustomField();

  /**
   * The event's own name is the text the value is matched by, and it always sits under the ACTION
   * command; matchingStart is passed through unchanged.
   */
  public StatelessEventFieldValue(Event valueObj, int matchingStart) {
    super(valueObj, valueObj.getName(), PredefinedField.ACTION.getCommand(), matchingStart);
  }

  @Override
  public boolean canCreateExecutor(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable BaseField field, @NotNull Context ctx) {

    // Access is checked first, so a user without UPDATE rights on the selection returns false
    // before any issue, command or rule is read.
    if (!ctx.isSelectedIssuesAccessible(Operation.UPDATE)) {
      return false;
    }

    // Only the first selected issue is inspected; with no selection this is null, and the null
    // guard below skips the draft test.
    Entity selectedIssue = QueryOperations.getFirst(ctx.getSelectedIssues());

    // draft issues cannot be handled by action rules
    if (!EntityOperations.equals(selectedIssue, null) && ((IssueImpl)DnqUtils.getPersistentClassInstance(selectedIssue, "Issue")).isDraft(selectedIssue)) {
      return false;
    }

    // When commandType is null every command with an executor counts as other; otherwise only
    // commands that differ from commandType's command do. So if the same command line also holds,
    // say, a field change with its own executor, the action is refused and can only run as the
    // sole executing command.
    boolean hasCommandsOtherThanCurrent =
      Sequence.fromIterable(commandList.getCommands()).where(new IWhereFilter<ICommand>() {
        public boolean accept(ICommand command) {
          return ((commandType == null || notEquals(command, commandType.getCommand())) && command.getCommandExecutor() != null);
        }
      }).isNotEmpty();
    if (hasCommandsOtherThanCurrent) {
      return false;
    }

    final Set<Entity> selectedProjects = ctx.getSelectedProjects();
    // Candidate rules are those whose projects link holds all of the selected projects, narrowed
    // to action rules and turned into their loaded StatelessActionRule objects.
    Iterable<StatelessActionRule> actionRules = Sequence.fromIterable(QueryOperations.queryGetAll("WorkflowRule")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity rule) {
        return Sequence.fromIterable(AssociationSemantics.getToMany(rule, "projects")).containsSequence((ISequence) SetSequence.fromSet(selectedProjects));
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity rule) {
        // Filtering to action rules here is what makes the cast to StatelessActionRule in the next
        // step hold.
        return ((WorkflowRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isActionRule(rule);
      }
    }).select(new ISelector<Entity, StatelessActionRule>() {
      public StatelessActionRule select(Entity rule) {
        return ((StatelessActionRule)((WorkflowRuleImpl)DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule));
      }
    });

    // No matching action rule at all means the event cannot run, whatever it is.
    if (Sequence.fromIterable(actionRules).isEmpty()) {
      return false;
    }

    return Sequence.fromIterable(actionRules).where(new IWhereFilter<StatelessActionRule>() {
      public boolean accept(StatelessActionRule rule) {
        // Each rule is asked with a fresh, empty EventContext; one rule able to handle the event
        // is enough for true.
        return rule.canHandleEvent(getFieldValue(), new EventContext());
      }
    }).isNotEmpty();

  }

  @Override
  @Nullable
  public ICommandExecutor create(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable BaseField field, @NotNull Context ctx) {
    // No checks are repeated here; the executor gets the field resolved from the given one and
    // this value's event.
    return new StatelessEventCommandExecutor(getCommandField(field), getFieldValue());
  }

  @Override
  @Nullable
  public BaseField getAloneField() {
    return ALONE_FIELD;
  }

  /**
   * Null-aware inequality: two nulls are equal (false), exactly one null is unequal (true),
   * otherwise the result is the negation of equals.
   */
  private static boolean notEquals(Object a, Object b) {
    return (a != null ? !a.equals(b) : b != null);
  }
}
