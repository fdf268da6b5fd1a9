package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.jetbrains.annotations.Nullable;

/**
 * Represents an event keyword parsed from a command and creates the executor that sends it.
 * canCreateExecutor checks one of two things. For a categorized custom field, it checks that
 * field's write permission and state machine on every selected issue. For the alone field or no
 * field, it checks that the selected issues share a state-machine field able to handle the event.
 * getCommonStateMachineFieldName computes that shared field, and getSuggestion also uses it as the
 * suggestion's category. create then builds an EventCommandExecutor, passing the field's prototype
 * when there is one.
 */
public class EventFieldValue extends BaseFieldValue<Event> implements ICommandExecutorFactory {

  public static final String EVENT = "EVENT";
  /**
   * A one-element list holding EVENT. It is the tree list EventAloneCustomField reports and
   * matches the tree key of the default EventInstaller.
   */
  public static Iterable<String> EVENT_TREES = ListSequence.fromListAndArray(new ArrayList<String>(), EVENT);

  /**
   * A single instance shared by all event values.
   */
  private static final EventAloneCustomField ALONE_FIELD = new EventAloneCustomField();

  public EventFieldValue(Event eventBehaviour, int matchingStart) {
    // The event's name is the text that is matched, with "event" as its description.
    super(eventBehaviour, eventBehaviour.getName(), "event", matchingStart);
  }

  protected EventFieldValue(Event eventBehaviour, String name, String description, int matchingStart) {
    super(eventBehaviour, name, description, matchingStart);
  }

  @Override
  public BaseField getAloneField() {
    return ALONE_FIELD;
  }

  @Override
  public Suggestion getSuggestion(Context ctx, String text, int from, int to) {
    Suggestion suggestion = super.getSuggestion(ctx, text, from, to);
    suggestion.setCategoryName(getCommonStateMachineFieldName(ctx));
    return suggestion;
  }

  @Override
  public boolean canCreateExecutor(ICommandList commandList, final PredefinedCommandType commandType, @Nullable BaseField field, final Context ctx) {
    field = getCommandField(field);
    if (field instanceof CategorizedCustomField) {
      final CategorizedCustomField customField = (CategorizedCustomField) field;
      final Entity prototype = customField.getCustomFieldPrototype();
      // Both checks must pass: the selected issues must be accessible for the operation in the
      // prototype's write permission, and every selected issue's project must bind a state machine
      // to this prototype that can handle the event. Because && short-circuits, the per-issue
      // check runs only after the permission check passes.
      return ctx.isSelectedIssuesAccessible(OperationImpl.toOperation(AssociationSemantics.getToOne(AssociationSemantics.<Entity>getToOne(prototype, "writePermission"), "operation"))) &&
          ctx.allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
            public Boolean invoke(Entity issue) {
              final StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype);
              return (stateMachine != null) && stateMachine.canHandleEvent(getFieldValue(), new EventContext(issue));
            }
          });
    } else if ((field instanceof EventAloneCustomField) || (field == null)) {
      // Without a specific custom field, the command can run only if some state-machine field can
      // handle the event on all selected issues.
      return getCommonStateMachineFieldName(ctx) != null;
    }
    return false;
  }

  /**
   * For each selected issue, keeps the project's field-to-machine entries where the issue is
   * writable under that field's write permission and the machine can handle the event, then
   * intersects these field names across issues. For example, issue A gives {State, Stage} and
   * issue B gives {State}, so the set becomes {State} and State is returned; if a third issue gave
   * no names, null would be returned at once.
   */
  private String getCommonStateMachineFieldName(final Context ctx) {
    Set<String> stateMachineFields = null;
    for (final Entity issue : ctx.getSelectedIssues()) {
      final EventContext eventContext = new EventContext(issue);

      final Iterable<String> issueStateMachines = MapSequence.fromMap(WorkflowRuleImpl.getStateMachineFieldsMap(AssociationSemantics.<Entity>getToOne(issue, "project"))).
          where(new IWhereFilter<IMapping<String, StateMachine>>() {
            public boolean accept(IMapping<String, StateMachine> entry) {
              final Entity prototype = CustomFieldPrototypeImpl.findPrototype(entry.key());
              final Entity operation = AssociationSemantics.getToOne(AssociationSemantics.<Entity>getToOne(prototype, "writePermission"), "operation");
              // check if issue is accessible for writing
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue) && entry.value().canHandleEvent(getFieldValue(), eventContext);
            }
          }).select(new ISelector<IMapping<String, StateMachine>, String>() {
            public String select(IMapping<String, StateMachine> it) {
              return it.key();
            }
          });

      // With exactly one selected issue, the first name for that issue is returned during the
      // first pass, and no set is built.
      if (QueryOperations.getSize(ctx.getSelectedIssues()) == 1) {
        return Sequence.fromIterable(issueStateMachines).first();
      }

      if (stateMachineFields == null) {
        stateMachineFields = SetSequence.fromSetWithValues(new HashSet<String>(), issueStateMachines);
      } else {
        // Iterates over a copy, because removing entries from the HashSet while iterating it
        // directly would throw ConcurrentModificationException.
        for (String f : new ArrayList<String>(stateMachineFields)) {
          if (!(Sequence.fromIterable(issueStateMachines).contains(f))) {
            SetSequence.fromSet(stateMachineFields).removeElement(f);
          }
        }
      }

      // Once the intersection is empty it can never grow again, so the method stops early.
      if (SetSequence.fromSet(stateMachineFields).isEmpty()) {
        return null; // no state machine to handle event on current issues
      }

    }
    // When several names remain, which one is returned depends on HashSet order.
    return SetSequence.fromSet(stateMachineFields).first();
  }

  @Override
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, final Context ctx) {
    field = getCommandField(field);
    Entity fieldPrototype = null;
    // Only a categorized custom field supplies a prototype; otherwise it stays null and the
    // executor falls back to the issue and event lookup.
    if (field instanceof CategorizedCustomField) {
      CategorizedCustomField customField = (CategorizedCustomField) field;
      fieldPrototype = customField.getCustomFieldPrototype();
    }
    return new EventCommandExecutor(field, getFieldValue(), fieldPrototype);
  }

  @Override
  public boolean matchesContext(Context context) {
    return false;
  }
}
