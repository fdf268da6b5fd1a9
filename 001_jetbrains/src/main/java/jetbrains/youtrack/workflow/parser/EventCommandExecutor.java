/*
 * Sends one workflow event to an issue as a command step. It holds the command field, the event
 * and an optional custom-field prototype. execute hands the issue to handleEvent, which picks the
 * state machine and lets StateMachine process the event. The executor also renders an HTML line
 * for the command preview and reports itself as a tail command.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EventCommandExecutor extends BaseCommandExecutor {
  private BaseField field;
  protected Event event;
  /**
   * May be null; null makes handleEvent look up the state machine from the issue and event instead
   * of from a field prototype.
   */
  private Entity prototype;

  public EventCommandExecutor(BaseField field, Event event, Entity prototype) {
    this.field = field;
    this.event = event;
    this.prototype = prototype;
  }

  /**
   * With no prototype, the state machine is always looked up from the issue and event.
   */
  protected EventCommandExecutor(BaseField field, Event event) {
    this(field, event, null);
  }

  @Override
  public BaseField getField() {
    return field;
  }

  @Override
  public void execute(Entity issue) {
    handleEvent(issue);
  }

  protected void handleEvent(Entity issue) {
    final StateMachine stateMachine;
    // With a prototype, the state machine is the one the issue's project binds to that custom
    // field; without one, WorkflowRuleImpl chooses it from the issue and event.
    if (!EntityOperations.equals(prototype, null)) {
      stateMachine = WorkflowRuleImpl.getStateMachine(AssociationSemantics.<Entity>getToOne(issue, "project"), prototype);
    } else {
      stateMachine = WorkflowRuleImpl.getStateMachine(issue, event);
    }
    // When no state machine is found, the event is dropped without an error and the issue is left
    // unchanged.
    if (stateMachine != null) {
      StateMachine.handleEvent(issue, stateMachine, event);
    }
  }

  @Override
  public String getPresentation() {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Send event <b>");
        // The event name is escaped before it is placed between the bold tags, because the result
        // is HTML.
        builderContext.append(HtmlStringUtil.html(event.getName()));
        builderContext.append("</b>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  public String getDebugDescription() {
    return event.getName();
  }

  @Override
  public boolean isTailCommand() {
    return true;
  }
}
