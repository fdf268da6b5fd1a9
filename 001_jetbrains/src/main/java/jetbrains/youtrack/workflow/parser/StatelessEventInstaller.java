/*
 * Keeps the ACTION event registry of the command parser in step with the stateless action rules.
 * install runs the base setup, drops and then re-adds the event of every action rule currently
 * known, and registers a rule listener so rules added or removed later are added or removed as
 * well, ignoring rules that are not StatelessActionRule. createFieldValue makes each registered
 * event appear to the parser as a StatelessEventFieldValue.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StatelessActionRule;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

public class StatelessEventInstaller extends EventInstaller {

  public StatelessEventInstaller() {
    super("ACTION");
  }

  public void install() {
    super.install();
    // Every known rule is removed in one pass before any is added in a second pass; each pass
    // reads getActionRules afresh.
    Sequence.fromIterable(WorkflowRuleImpl.getActionRules()).visitAll(new IVisitor<StatelessActionRule>() {
      public void visit(StatelessActionRule it) {
        remove(it);
      }
    });
    Sequence.fromIterable(WorkflowRuleImpl.getActionRules()).visitAll(new IVisitor<StatelessActionRule>() {
      public void visit(StatelessActionRule it) {
        add(it);
      }
    });
    // From here on, rule additions and removals reported by WorkflowRuleImpl reach add and remove;
    // other rule kinds are skipped by the instanceof checks.
    WorkflowRuleImpl.addRuleListener(new RuleListener() {
      public void addedRule(Rule rule) {
        if (rule instanceof StatelessActionRule) {
          add((StatelessActionRule) rule);
        }
      }

      public void removedRule(Rule rule) {
        if (rule instanceof StatelessActionRule) {
          remove((StatelessActionRule) rule);
        }
      }
    });
  }

  /**
   * The event is the key and the rule is passed with it, so remove must be given the same rule to
   * undo this.
   */
  public void add(StatelessActionRule rule) {
    addEvent(rule.getEvent(), rule);
  }

  public void remove(StatelessActionRule rule) {
    removeEvent(rule.getEvent(), rule);
  }

  protected StatelessEventFieldValue createFieldValue(Event entity, int matchingStart) {
    return new StatelessEventFieldValue(entity, matchingStart);
  }


}
