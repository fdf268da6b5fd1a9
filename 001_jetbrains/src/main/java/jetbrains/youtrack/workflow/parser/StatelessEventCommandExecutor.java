/*
 * Runs a stateless action on one issue. It picks an action rule, among those for the issue's
 * project, that can handle the event, and lets that rule handle it.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StatelessActionRule;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class StatelessEventCommandExecutor  extends EventCommandExecutor {

  public StatelessEventCommandExecutor(BaseField field, Event value) {
    super(field, value);
  }


  @Override
  protected void handleEvent(final Entity issue) {
    // Only the issue's own project is passed to the lookup. findFirst takes the first rule that
    // accepts the event in a new context for this issue, so when several rules could accept it,
    // only one runs.
    StatelessActionRule rule = (StatelessActionRule) SetSequence.fromSet(WorkflowRuleImpl.getActionRulesForProjects(QueryOperations.singleton(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue)))).findFirst(new IWhereFilter<StatelessActionRule>() {
      public boolean accept(StatelessActionRule it) {
        return it.canHandleEvent(event, new EventContext(issue));
      }
    });
    // With no accepting rule the issue is left unchanged; otherwise a separate EventContext is
    // built for handling.
    if (rule != null) {
      rule.handle(event, new EventContext(issue));
    }
  }
}
