/*
 * Groups rules by the type of their InstantWhen and answers which rules a request source should
 * run. setRulePackages fills a map from InstantWhenType to rule set, then builds a combined set of
 * DNQ_BEFORE_FLUSH and NOT_DNQ rules. selectRules returns the combined set for ASSERT_CALL,
 * DNQ_SESSION_BEFORE_FLUSH and ON_SCHEDULE_WHEN, and the DNQ_AFTER_FLUSH set for
 * DNQ_SESSION_AFTER_FLUSH.
 */
package jetbrains.mps.businessRules.runtime.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhen;
import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.ProcessRulesRequestSource;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.RulesSelector;

public class RulesSelectorImpl implements RulesSelector {
  private Map<InstantWhenType, Set<jetbrains.mps.businessRules.runtime.Rule>> instantWhenTypeToRule =
      new HashMap<InstantWhenType, Set<jetbrains.mps.businessRules.runtime.Rule>>();
  /**
   * Neither this set nor the map is cleared, so a second setRulePackages call adds the new
   * packages' rules to those already held.
   */
  private Set<jetbrains.mps.businessRules.runtime.Rule> beforeFlushAndNotDnqRules =
      new HashSet<jetbrains.mps.businessRules.runtime.Rule>();

  private List<RulePackage> rulePackages;


  public void setRulePackages(List<RulePackage> rulePackages) {
    this.rulePackages = rulePackages;
    buildRuleTypeMap();

    // These lookups create empty sets for absent types, so with no rules of a type the combined
    // set simply lacks them.
    beforeFlushAndNotDnqRules.addAll(getRulesByWhenType(InstantWhenType.DNQ_BEFORE_FLUSH));
    beforeFlushAndNotDnqRules.addAll(getRulesByWhenType(InstantWhenType.NOT_DNQ));
  }

  private void buildRuleTypeMap() {
    for (RulePackage pkg : rulePackages) {
      for (jetbrains.mps.businessRules.runtime.Rule r : pkg.getRules()) {
        // Rules whose when part is not an InstantWhen go into no set here and are never returned
        // by selectRules.
        if (r.getWhen() instanceof InstantWhen) {
          Set<jetbrains.mps.businessRules.runtime.Rule> rules =
              getRulesByWhenType(((InstantWhen) r.getWhen()).getType());
          rules.add(r);
        }

      }
    }
  }

  /**
   * Get-or-create: an absent type gets a new empty set stored in the map, so callers always
   * receive a non-null set that later adds go into.
   */
  private Set<jetbrains.mps.businessRules.runtime.Rule> getRulesByWhenType(InstantWhenType type) {
    Set<jetbrains.mps.businessRules.runtime.Rule> s = instantWhenTypeToRule.get(type);
    if (s == null) {
      s = new HashSet<jetbrains.mps.businessRules.runtime.Rule>();
      instantWhenTypeToRule.put(type, s);
    }
    return s;
  }

  /**
   * The returned sets are the selector's own objects, not copies, so a caller that changes one
   * changes later selections too.
   */
  public Set<jetbrains.mps.businessRules.runtime.Rule> selectRules(ProcessRulesRequestSource source) {
    switch (source) {
      case ASSERT_CALL:
        return beforeFlushAndNotDnqRules;
      case DNQ_SESSION_AFTER_FLUSH:
        return getRulesByWhenType(InstantWhenType.DNQ_AFTER_FLUSH);
      case DNQ_SESSION_BEFORE_FLUSH:
        return beforeFlushAndNotDnqRules;
      case ON_SCHEDULE_WHEN:
        return beforeFlushAndNotDnqRules; // all rule engine method calls
        // equals beforeFlushing

      default:
        // Reached by any request source value without a case above.
        throw new IllegalArgumentException("Unknown process rules request source [" + source + "]");

    }
  }

}
