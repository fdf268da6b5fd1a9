/*
 * A callback pair that keeps a listener in step with the set of loaded workflow rules.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.youtrack.workflow.model.Rule;

/**
 * Told when a workflow rule is loaded (added) or dropped.
 */
public interface RuleListener {
  void addedRule(Rule rule);
  void removedRule(Rule rule);
}
