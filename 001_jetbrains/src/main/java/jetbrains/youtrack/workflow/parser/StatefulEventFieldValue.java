/*
 * Offers one state-machine event as a command value, decides whether it can run on the current
 * selection, and builds the executor that runs it. Both canCreateExecutor and getSuggestion rely
 * on getCommonStateMachineFieldName. That method finds a state-machine field name that accepts the
 * event for every selected issue or, when no issues are selected, for every selected project from
 * the initial state. When the command names a categorized custom field, the checks use that
 * field's prototype, and create passes the same prototype to StatefulEventCommandExecutor. The
 * shared ALONE_FIELD stands for commands that give the event without naming a field.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.jetbrains.annotations.Nullable;

public class StatefulEventFieldValue extends EventFieldValue {
  public static final String EVENT = "EVENT";

  /**
   * Single-key tree list, also returned by StatefulEventAloneCustomField.getTreeKeys.
   */
  public static Iterable<String> EVENT_TREES = Sequence.singleton(EVENT);

  /**
   * One shared instance; canCreateExecutor treats it the same as having no field.
   */
  private static final BaseField ALONE_FIELD = new StatefulEventAloneCustomField();

  public StatefulEventFieldValue(Event stateMachine, int matchingStart) {
    // The event's own name and the localized EventFieldValue.event message go to the base class
    // together with the match start.
    super(stateMachine, stateMachine.getName(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EventFieldValue.event"), matchingStart);
  }

  @Override
  public BaseField getAloneField() {
    return ALONE_FIELD;
  }

  @Override
  public Suggestion getSuggestion(Context ctx, String prefix, int start, int wordStart) {
    Suggestion suggestion = super.getSuggestion(ctx, prefix, start, wordStart);
    // The category is the common state-machine field name worked out from the current selection.
    suggestion.setCategoryName(getCommonStateMachineFieldName(ctx));
    return suggestion;
  }

  @Override
  public boolean canCreateExecutor(final ICommandList list, PredefinedCommandType ot, @Nullable BaseField field, final Context ctx) {
    // All branches below test whatever getCommandField returns for the given field, which may be
    // null.
    field = getCommandField(field);
    if (field instanceof CategorizedCustomField) {
      CategorizedCustomField customField = (CategorizedCustomField) field;
      final Entity prototype = customField.getCustomFieldPrototype();
      // With issues selected, two conditions must hold. The prototype's write permission operation
      // must be accessible on the selected issues. Each issue's project must also have a machine
      // for this prototype that accepts the event in that issue's context.
      if (QueryOperations.getSize(ctx.getSelectedIssues()) != 0) {
        return ctx.isSelectedIssuesAccessible(OperationImpl.toOperation(((PermissionImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(prototype, "writePermission")), "Permission")).getOperation(((Entity) AssociationSemantics.getToOne(prototype, "writePermission"))))) && ctx.allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity it) {
            StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(((Entity) AssociationSemantics.getToOne(it, "project")), prototype);
            return stateMachine != null && stateMachine.canHandleEvent(getFieldValue(), new EventContext(it));
          }
        });
      } else {
        // With no issues selected, each selected project needs a machine for the prototype that
        // can take the event from its initial state.
        return ctx.allSelectedProjects(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity it) {
            StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(it, prototype);
            return stateMachine != null && stateMachine.canHandleEventFromInitialState(getFieldValue());
          }
        });
      }
    } else if (field instanceof StatefulEventAloneCustomField || field == null) {
      return getCommonStateMachineFieldName(ctx) != null;
    } else {
      return false;
    }
  }

  /**
   * Returns a field name whose machine accepts the event across the selection, or null. Example:
   * three issues yield candidates {A,B}, {B,C} and {B}. The set starts as {A,B}, narrows to {B},
   * stays {B}, and B is returned. If any step leaves it empty, null is returned at once.
   */
  private String getCommonStateMachineFieldName(final Context ctx) {
    // Null until the first issue or project is processed; afterwards it holds the names common to
    // all processed so far.
    Set<String> stateMachineFields = null;
    if (QueryOperations.getSize(ctx.getSelectedIssues()) != 0) {
      for (final Entity issue : ctx.getSelectedIssues()) {
        final EventContext eventContext = new EventContext(issue);
        // An issue's candidates are the keys of its project's field-to-machine map whose prototype
        // write operation is accessible on the issue and whose machine accepts the event in the
        // issue's context.
        Iterable<String> issueStateMachines = MapSequence.fromMap(WorkflowRuleImpl.getStateMachineFieldsMap(((Entity) AssociationSemantics.getToOne(issue, "project")))).where(new IWhereFilter<IMapping<String, StateMachine>>() {
          public boolean accept(IMapping<String, StateMachine> it) {
            Entity prototype = CustomFieldPrototypeImpl.findPrototype(it.key());
            Entity operation = ((PermissionImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(prototype, "writePermission")), "Permission")).getOperation(((Entity) AssociationSemantics.getToOne(prototype, "writePermission")));
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue) && it.value().canHandleEvent(getFieldValue(), eventContext);
          }
        }).select(new ISelector<IMapping<String, StateMachine>, String>() {
          public String select(IMapping<String, StateMachine> it) {
            return it.key();
          }
        });
        // With exactly one issue selected, its first candidate is returned directly, without
        // building the set.
        if (QueryOperations.getSize(ctx.getSelectedIssues()) == 1) {
          return Sequence.fromIterable(issueStateMachines).first();
        } else {
          // The first issue seeds the set; later issues only remove names from it.
          if (stateMachineFields == null) {
            stateMachineFields = SetSequence.fromSetWithValues(new HashSet<String>(), issueStateMachines);
          } else {
            // iterate over a copy, elements are removed from the set itself
            for (String stateMachineField : new HashSet<String>(stateMachineFields)) {
              if (!(Sequence.fromIterable(issueStateMachines).contains(stateMachineField))) {
                SetSequence.fromSet(stateMachineFields).removeElement(stateMachineField);
              }
            }
          }
          // An empty set cannot grow back, so the loop stops early with null.
          if (SetSequence.fromSet(stateMachineFields).isEmpty()) {
            return null;
          }
        }
      }
    } else {
      // Same intersection over selected projects, judging each machine only by whether it accepts
      // the event from its initial state.
      for (Entity project : ctx.getSelectedProjects()) {
        Iterable<String> issueStateMachines = MapSequence.fromMap(WorkflowRuleImpl.getStateMachineFieldsMap(project)).where(new IWhereFilter<IMapping<String, StateMachine>>() {
          public boolean accept(IMapping<String, StateMachine> it) {
            return it.value().canHandleEventFromInitialState(getFieldValue());
          }
        }).select(new ISelector<IMapping<String, StateMachine>, String>() {
          public String select(IMapping<String, StateMachine> it) {
            return it.key();
          }
        });
        // As with issues, a single selected project returns its first candidate directly.
        if (QueryOperations.getSize(ctx.getSelectedProjects()) == 1) {
          return Sequence.fromIterable(issueStateMachines).first();
        } else {
          if (stateMachineFields == null) {
            stateMachineFields = SetSequence.fromSetWithValues(new HashSet<String>(), issueStateMachines);
          } else {
            // iterate over a copy, elements are removed from the set itself
            for (String stateMachineField : new HashSet<String>(stateMachineFields)) {
              if (!(Sequence.fromIterable(issueStateMachines).contains(stateMachineField))) {
                SetSequence.fromSet(stateMachineFields).removeElement(stateMachineField);
              }
            }
          }
          if (SetSequence.fromSet(stateMachineFields).isEmpty()) {
            return null;
          }
        }
      }
    }
    // After several issues or projects, any remaining name is returned; with more than one left,
    // HashSet order decides which.
    return SetSequence.fromSet(stateMachineFields).first();
  }

  @Override
  public ICommandExecutor create(ICommandList list, PredefinedCommandType ot, @Nullable BaseField field, Context ctx) {
    // No checks are repeated here. Only a categorized field supplies a prototype; otherwise the
    // executor gets null and finds the machine from the issue and the event.
    field = getCommandField(field);
    Entity prototype = null;
    if (field instanceof CategorizedCustomField) {
      CategorizedCustomField customField = (CategorizedCustomField) field;
      prototype = customField.getCustomFieldPrototype();
    }
    return new StatefulEventCommandExecutor(field, getFieldValue(), prototype);
  }
}
