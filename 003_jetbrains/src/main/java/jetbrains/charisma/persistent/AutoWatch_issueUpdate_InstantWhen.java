/*
 * Matches a business-rule condition against the facts changed by a transaction. match offers each
 * changed fact to patternMatches and stops at the first one that passes. It returns a map that
 * binds that fact under "i", or an empty map if none passes. A fact passes only if it is an Issue
 * that is not a draft, is not a new live entity still at version 0, and has "updated" among its
 * changed fields. getType schedules the check after a DNQ flush.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_issueUpdate_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public AutoWatch_issueUpdate_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      // namedFacts is filled only on success, so the break keeps only the first match.
      if (patternMatches(fact, factsWithChangedFields.get(fact), namedFacts)) {
        break;
      }
    }
    return namedFacts;
  }

  public Rule getRule() {
    return rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedFields, final Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(fact, "Issue")) {
      Entity _fact = DnqUtils.cast(fact, "Issue");
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(_fact, "Issue")).isDraft(_fact)) {
        return false;
      }

      // A removed issue passes this check whatever its version.
      if (!(EntityOperations.isRemoved(_fact)) && EntityOperations.getVersion(_fact) == 0) {
        return false;
      }
      if (!(fieldsChanged(changedFields, new String[]{"updated"}))) {
        return false;
      }
    } else {
      return false;
    }
    namedFacts.put("i", fact);
    return true;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
