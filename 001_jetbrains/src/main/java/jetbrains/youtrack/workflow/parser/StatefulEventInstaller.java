/*
 * Keeps the parser's event values in step with the workflow state machines. On install it
 * registers every event of each existing state machine. It then adds a rule listener that
 * registers or unregisters the events of state machines added or removed later. The EVENT key goes
 * to the base installer, and values are built as StatefulEventFieldValue.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class StatefulEventInstaller extends EventInstaller {
  public StatefulEventInstaller() {
    super(StatefulEventFieldValue.EVENT);
  }

  @Override
  public void install() {
    // Base installation runs before any state-machine events are registered.
    super.install();
    Sequence.fromIterable(WorkflowRuleImpl.getStateMachines()).visitAll(new IVisitor<StateMachine>() {
      public void visit(StateMachine it) {
        add(it);
      }
    });
    // The listener ignores rules that are not state machines.
    WorkflowRuleImpl.addRuleListener(new RuleListener() {
      public void addedRule(Rule workflowRule) {
        if (workflowRule instanceof StateMachine) {
          add((StateMachine) workflowRule);
        }
      }

      public void removedRule(Rule workflowRule) {
        if (workflowRule instanceof StateMachine) {
          remove((StateMachine) workflowRule);
        }
      }
    });
  }

  /**
   * Each event in the machine's event map is registered together with the machine that owns it;
   * remove passes back the same pairs.
   */
  public void add(final StateMachine machine) {
    for (IMapping<String, Event> event : MapSequence.fromMap(machine.getEvents())) {
      addEvent(event.value(), machine);
    }
  }

  public void remove(StateMachine machine) {
    for (IMapping<String, Event> event : MapSequence.fromMap(machine.getEvents())) {
      removeEvent(event.value(), machine);
    }
  }

  @Override
  protected StatefulEventFieldValue createFieldValue(Event entity, int matchingStart) {
    return new StatefulEventFieldValue(entity, matchingStart);
  }
}
