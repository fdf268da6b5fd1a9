/*
 * When part of the createDefaultUserViews rule, evaluated after a DNQ flush. It scans the changed
 * facts for a User entity that is not removed and whose version is 0. It stores the first such
 * entity under "u" in the map that is handed to the Then part.
 */
package jetbrains.charisma.smartui.watchFolder;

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

public class DefaultSavedQueries_createDefaultUserViews_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public DefaultSavedQueries_createDefaultUserViews_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    //namedFacts map is used to pass facts to Then 
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    // The scan stops at the first fact that matches, so at most one user is recorded per call.
    for (Object fact : factsWithChangedFields.keySet()) {
      if (patternMatches(fact, factsWithChangedFields.get(fact), namedFacts)) {
        return namedFacts;
      }
    }
    // When nothing matches, the same map comes back empty, because patternMatches writes "u" only
    // on a match.
    return namedFacts;
  }

  public Rule getRule() {
    return rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(fact, "User")) {
      Entity user = DnqUtils.cast(fact, "User");
      // The changed field names are not examined. Only the entity type, its removed state and a
      // version of exactly 0 decide the match.
      if (!EntityOperations.isRemoved(user) && EntityOperations.getVersion(user) == 0) {
        namedFacts.put("u", fact);
        return true; //pattern matches
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
