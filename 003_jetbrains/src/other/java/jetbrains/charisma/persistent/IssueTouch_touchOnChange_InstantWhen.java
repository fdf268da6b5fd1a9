/*
 * Decides, after a flush, which changed issue the touchOnChange rule acts on. match walks the
 * changed facts and stops at the first one that patternMatches accepts, returning a map with that
 * issue under "i"; when none matches, the map comes back empty. patternMatches rejects drafts,
 * issues still at version 0 that are not removed, and facts for which thereAreChangesExcepting
 * returns false given the listed field names.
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

public class IssueTouch_touchOnChange_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueTouch_touchOnChange_InstantWhen(Rule rule) {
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
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        return false;
      }
      // Non-removed issues at version 0 are the ones the touchOnReport condition accepts, so the
      // two rules do not both match the same issue.
      if (!(EntityOperations.isRemoved(i)) && EntityOperations.getVersion(i) == 0) {
        return false;
      }
      if (!thereAreChangesExcepting(changedFields, new String[]{"activities", "notifications", "taggedByView", "tags", "updatedBy", "updated"})) {
        return false;
      }

      namedFacts.put("i", object);
      return true;

    }

    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
