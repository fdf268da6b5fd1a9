/*
 * Detects renames of existing Projects: patternMatches accepts a Project fact only when it was not
 * just added and "name" is among its changed fields. match tries the facts in turn and returns at
 * the first success, with the fact stored under "project"; getRule returns the Rule supplied at
 * construction.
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

public class AdminAudit_projectRename_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public AdminAudit_projectRename_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * An empty result means no fact matched, since namedFacts is filled only on the success path.
   * With two renamed projects in one change set, the first one reached in iteration order wins and
   * the other is not reported.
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
      // Newly created projects are skipped, so setting a name on creation is not a rename.
      if (((TransientEntityWrapper) entity).isAdded()) {
        return false;
      }
      if (!(fieldsChanged(changedFields, new String[]{"name"}))) {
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
