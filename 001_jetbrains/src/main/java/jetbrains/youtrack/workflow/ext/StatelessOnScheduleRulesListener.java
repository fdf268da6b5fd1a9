/*
 * Starts and stops the stateless on-schedule workflow rules. When the listener is built, it scans
 * every stored WorkflowRule entity and starts each rule whose resolved Rule is a
 * StatelessOnScheduleRule. It then registers itself with WorkflowRuleImpl so that rules added or
 * removed later are started or stopped through addedRule and removedRule. stopRules walks the same
 * stored rules to stop them.
 */
package jetbrains.youtrack.workflow.ext;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatelessOnScheduleRulesListener implements RuleListener {
  protected static Log log = LogFactory.getLog(StatelessOnScheduleRulesListener.class);

  /**
   * Rules that already exist are started first. Registration comes after, so from then on, later
   * additions reach this listener through addedRule.
   */
  private StatelessOnScheduleRulesListener() {
    startRules();
    WorkflowRuleImpl.addRuleListener(this);
  }

  private void startRules() {
    for (Entity rule : QueryOperations.<Entity>queryGetAll("WorkflowRule")) {
      // Each entity is resolved to its Rule through its persistent WorkflowRuleImpl wrapper. Rules
      // of any other kind are skipped.
      Rule ruleInstance = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule);
      if (ruleInstance instanceof StatelessOnScheduleRule) {
        ((StatelessOnScheduleRule) ruleInstance).start();
      }
    }
  }

  public void stopRules() {
    for (Entity rule : QueryOperations.<Entity>queryGetAll("WorkflowRule")) {
      Rule ruleInstance = ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).getRule(rule);
      if (ruleInstance instanceof StatelessOnScheduleRule) {
        // A failure in one rule is logged and the loop goes on, so one broken rule does not keep
        // the others running.
        try {
          ((StatelessOnScheduleRule) ruleInstance).stop();
        } catch (Exception ex) {
          if (log.isErrorEnabled()) {
            // The rule's name is read from the entity's "name" property so that the log shows
            // which rule failed.
            log.error("Error while stopping rule [" + (String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null) + "]", ex);
          }
        }
      }
    }
  }

  public void addedRule(Rule rule) {
    if (rule instanceof StatelessOnScheduleRule) {
      ((StatelessOnScheduleRule) rule).start();
    }
  }

  /**
   * Unlike stopRules, this method does not catch exceptions, so an error from stop() reaches
   * whoever reported the removal.
   */
  public void removedRule(Rule rule) {
    if (rule instanceof StatelessOnScheduleRule) {
      ((StatelessOnScheduleRule) rule).stop();
    }
  }
}
