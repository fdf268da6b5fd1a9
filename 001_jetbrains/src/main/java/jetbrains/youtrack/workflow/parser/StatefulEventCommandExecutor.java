/*
 * Runs a stateful event on one issue by finding the state machine that should receive it and
 * passing the issue, machine and event to StateMachine.handleEvent.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class StatefulEventCommandExecutor  extends EventCommandExecutor {
  /**
   * May be null; StatefulEventFieldValue.create sets it only when the command field is a
   * CategorizedCustomField.
   */
  private Entity prototype;

  public StatefulEventCommandExecutor(BaseField field, Event value, Entity prototype) {
    super(field, value);
    this.prototype = prototype;
  }

  @Override
  protected void handleEvent(Entity issue) {
    StateMachine stateMachine;
    // With a prototype, the machine is looked up by the issue's project and that prototype;
    // without one, by the issue and the event itself.
    if (!EntityOperations.equals(prototype, null)) {
      stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.getToOne(issue, "project"), prototype);
    } else {
      stateMachine = WorkflowRuleImpl.getStateMachine(issue, event);
    }
    // If no machine is found, this issue is left unchanged.
    if (stateMachine != null) {
      StateMachine.handleEvent(issue, stateMachine, event);
    }
  }

}
