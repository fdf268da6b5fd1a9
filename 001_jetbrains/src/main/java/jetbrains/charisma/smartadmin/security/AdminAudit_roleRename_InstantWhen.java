/*
 * Watches for an existing Role whose "name" field changed and binds that fact under the key
 * "role". match feeds every changed fact with its changed-field set to patternMatches and returns
 * as soon as one is accepted. getRule returns the Rule stored at construction.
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

public class AdminAudit_roleRename_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_roleRename_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * Returns an empty map if no Role qualifies, because entries are written only when
   * patternMatches succeeds. Only one role is bound per call: the first renamed Role reached while
   * iterating the key set.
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
    if (DnqUtils._instanceOf(fact, "Role")) {
      Entity entity = DnqUtils.cast(fact, "Role");
      // Roles created in the same change set are excluded, so naming a new role does not count as
      // a rename.
      if (((TransientEntityWrapper) entity).isAdded()) {
        return false;
      }
      if (!(fieldsChanged(changedFields, new String[]{"name"}))) {
        return false;
      }
      namedFacts.put("role", fact);
      return true;
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
