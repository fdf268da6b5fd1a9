/*
 * Decides, after a flush, which issue the touchOnReport rule acts on. match stops at the first
 * fact that patternMatches accepts and returns it under "i", or returns an empty map when no fact
 * matches.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTouch_touchOnReport_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueTouch_touchOnReport_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory wm) {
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

  public boolean patternMatches(Object object, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(object, "Issue")) {
      Entity i = DnqUtils.cast(object, "Issue");

      // Accepts only issues that are not removed and are still at version 0. Unlike touchOnChange,
      // there is no draft check, and the changed fields play no part.
      if (!EntityOperations.isRemoved(i) && EntityOperations.getVersion(i) == 0) {
        namedFacts.put("i", object);
        return true;
      }
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
