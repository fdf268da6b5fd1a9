package jetbrains.mps.businessRules.runtime;

import java.util.Set;

/**
 * Picks the set of rules to run for a given request source.
 */
public interface RulesSelector {
  Set<Rule> selectRules(ProcessRulesRequestSource source);
}
