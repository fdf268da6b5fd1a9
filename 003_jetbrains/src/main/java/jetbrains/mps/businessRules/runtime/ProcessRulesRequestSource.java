package jetbrains.mps.businessRules.runtime;

/**
 * Where a rule-processing request came from; RuleEngineUtil defaults to ASSERT_CALL.
 */
public enum ProcessRulesRequestSource {
  DNQ_SESSION_BEFORE_FLUSH,
  DNQ_SESSION_AFTER_FLUSH,
  ASSERT_CALL,
  ON_SCHEDULE_WHEN;

  private ProcessRulesRequestSource() {

  }
}
