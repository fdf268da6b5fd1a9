/*
 * Trigger for the saveIssueTrace rule, evaluated after a flush. It scans the facts that changed
 * and binds as "i" the first Issue whose "project" field is among the changed fields. The rule's
 * Then action reads that binding.
 */
package jetbrains.charisma.persistent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueRules_saveIssueTrace_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public IssueRules_saveIssueTrace_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * Stops at the first matching fact, so at most one issue is bound per call even if several
   * moved. If nothing matches, the map comes back empty.
   */
  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      if (patternMatches(fact, factsWithChangedFields.get(fact), namedFacts)) return namedFacts;
    }
    return namedFacts;
  }

  public Rule getRule() {
    return this.rule;
  }

  /**
   * The fact is added to namedFacts only when both the type check and the field check pass.
   */
  public boolean patternMatches(Object fact, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (!(DnqUtils._instanceOf(fact, "Issue"))) return false;
    // The result of this cast is discarded.
    DnqUtils.cast(fact, "Issue");
    if (!(fieldsChanged(changedFields, new String[]{"project"}))) return false;
    namedFacts.put("i", fact);
    return true;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
