/*
 * Matches a change set against one pattern: an existing Project whose leader field changed. match
 * passes each changed fact and its set of changed field names to patternMatches and stops at the
 * first hit, binding that fact under "project"; the Rule given to the constructor is handed back
 * by getRule.
 */
package jetbrains.charisma.smartadmin.security;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.dnqIntegration.TransientEntityWrapper;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdminAudit_projectLeader_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_projectLeader_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * The map stays empty when nothing matches, because patternMatches writes to it only just before
   * returning true. If several Projects changed their leader, only the first in the key set's
   * iteration order is bound.
   */
  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      if (patternMatches(fact, factsWithChangedFields.get(fact), namedFacts)) {
        return namedFacts;
      }
    }
    return namedFacts;
  }

  public Rule getRule() {
    return rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(fact, "Project")) {
      Entity entity = DnqUtils.cast(fact, "Project");
      // A Project added in this same change set is rejected here, so giving a new project its
      // first leader does not count.
      if (((TransientEntityWrapper) entity).isAdded()) {
        return false;
      }
      if (!(fieldsChanged(changedFields, new String[]{"leader"}))) {
        return false;
      }
      namedFacts.put("project", fact);
      return true;
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
