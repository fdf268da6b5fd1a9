/*
 * Runs one scheduled rule. setRule accepts only rules whose when part is an OnScheduleWhen.
 * execute runs the work on the engine's executor, or inline when there is none. Each run creates
 * one working memory and fetches the facts from the OnScheduleWhen. For each fact it runs the
 * rule's then part with that fact under the when's fact name, then processes rules synchronously.
 * Both setters must be called before execute.
 */
package jetbrains.mps.businessRules.runtime.impl;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.ProcessRulesRequestSource;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.businessRules.runtime.WorkingMemory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class RuleJobImpl {
  private static final Log log = LogFactory.getLog(RuleJobImpl.class);

  private RuleEngine ruleEngine;
  private jetbrains.mps.businessRules.runtime.Rule rule;


  public void setRuleEngine(@NotNull RuleEngine ruleEngine) {
    this.ruleEngine = ruleEngine;
  }

  public void setRule(@NotNull Rule rule) {
    // Checking the when type here is what keeps the OnScheduleWhen casts in _execute from failing.
    if ( !(rule.getWhen() instanceof OnScheduleWhen)) {
      throw new IllegalArgumentException("Job may accept Rules with OnScheduleWhere only.");
    }

    this.rule = rule;
  }

  public void execute() {
    // With no executor the rule runs on the caller's thread; otherwise execute returns before any
    // rule work starts.
    if (ruleEngine.getExecutor() == null) {
      _execute();
    } else {
      ruleEngine.getExecutor().execute(new Runnable() {
        public void run() {
          _execute();
        }
      });
    }
  }

  private void _execute() {
    WorkingMemory workingMemory = ruleEngine.createWorkingMemory(ProcessRulesRequestSource.ON_SCHEDULE_WHEN);
    // One map is reused for every fact, and each put replaces the previous fact under the same
    // name, so each then call sees exactly one fact.
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    String factName = ((OnScheduleWhen) rule.getWhen()).getFactName();
    for (Object fact : ((OnScheduleWhen) rule.getWhen()).findFacts()) {
      namedFacts.put(factName, fact);
      if (log.isDebugEnabled()) {
        log.debug("Fact found [" + fact + "]. Execute 'then' of rule ["
            + rule.getThen().getRule().getRulePackage().getName() + "." + rule.getThen().getRule().getName() + "].");
      }

      rule.getThen().run(namedFacts, workingMemory);
      // Rules are processed after every fact, not once at the end: with three facts found, the
      // then part and processRulesSync each run three times on the same working memory, and with
      // none found nothing runs.
      workingMemory.processRulesSync();
    }
  }

}
