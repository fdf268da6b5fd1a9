/*
 * Detects, after a database flush, an existing non-draft issue whose "voters" field changed, and
 * binds it as the named fact "i" for the voteIssue rule's action. match goes through the changed
 * facts in the map's key order and stops at the first one that patternMatches accepts, so each
 * call binds at most one issue.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_voteIssue_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueWatchRules_voteIssue_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * Returns an empty map when no fact matches. patternMatches writes into this same map, so on a
   * hit the map holds only "i".
   */
  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<>();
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
    if (!(DnqUtils._instanceOf(fact, "Issue"))) {
      return false;
    }
    Entity i = DnqUtils.cast(fact, "Issue");

    {
      // pre conditions
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        return false;
      }

      // skip freshly created issues that are not removed
      if (!(EntityOperations.isRemoved(i)) && EntityOperations.getVersion(i) == 0) {
        return false;
      }

    }

    // Only a change to "voters" qualifies; a change to other fields alone returns false.
    if (!(fieldsChanged(changedFields, new String[]{"voters"}))) {
      return false;
    }
    namedFacts.put("i", fact);
    return true;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
