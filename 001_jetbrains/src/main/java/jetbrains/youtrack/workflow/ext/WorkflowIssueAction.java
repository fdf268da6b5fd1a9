/*
 * Adapts one StatelessActionRule to the IssueAction interface. The action's name comes from the
 * rule's event and its description from the rule's visibleName. execute and isApplicable forward
 * to the rule's handling and its project list.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.plugins.IssueAction;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StatelessActionRule;

public class WorkflowIssueAction implements IssueAction {
  private final StatelessActionRule rule;

  public WorkflowIssueAction(StatelessActionRule rule) {
    this.rule = rule;
  }

  public String getName() {
    return rule.getEvent().getName();
  }

  public String getDescription() {
    return rule.visibleName;
  }

  /**
   * Runs the rule's handler for its own event, with a context built around the given issue.
   */
  public void execute(Entity issue) {
    rule.handleInContext(rule.getEvent(), new EventContext(issue));
  }

  public boolean isApplicable(Entity issue) {
    // An action applies only when the issue's "project" link is one of the rule's projects.
    return QueryOperations.contains(rule.getProjects(), AssociationSemantics.getToOne(issue, "project"));
  }
}
