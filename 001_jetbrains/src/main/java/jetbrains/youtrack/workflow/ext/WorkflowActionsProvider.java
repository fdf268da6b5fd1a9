/*
 * Turns the stateless action rules that apply to the given projects into issue actions. Each rule
 * from WorkflowRuleImpl is wrapped in a WorkflowIssueAction.
 */
package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.plugins.IssueActionsProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.workflow.model.StatelessActionRule;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class WorkflowActionsProvider implements IssueActionsProvider {
  public Iterable<IssueAction> getActions(Iterable<Entity> projects) {
    // The rules come from a set, so each rule gives exactly one action.
    return SetSequence.fromSet(WorkflowRuleImpl.getActionRulesForProjects(projects)).select(new ISelector<StatelessActionRule, WorkflowIssueAction>() {
      public WorkflowIssueAction select(StatelessActionRule it) {
        return new WorkflowIssueAction(it);
      }
    }).select(new ISelector<WorkflowIssueAction, IssueAction>() {
      // This second select only widens each element to IssueAction. The reason is that an Iterable
      // of WorkflowIssueAction cannot be returned as an Iterable of IssueAction.
      public IssueAction select(WorkflowIssueAction it) {
        return it;
      }
    });
  }
}
