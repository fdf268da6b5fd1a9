/*
 * Fires after a flush for a User that was just added and binds it as "u" for the user-views rule's
 * Then. match returns at the first match, or an empty map when no fact is a newly added user.
 */
package jetbrains.charisma.smartui.watchFolder;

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

public class DefaultSavedQueries_createDefaultUserViews_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;
  
  public DefaultSavedQueries_createDefaultUserViews_InstantWhen(Rule rule) {
    this.rule = rule;
  }
  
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
    if (DnqUtils._instanceOf(fact, "User")) {
      Entity entity = DnqUtils.cast(fact, "User");
      // Changed fields are ignored: only newly added users match, and edits to existing users
      // never do.
      if (!(((TransientEntityWrapper) entity).isAdded())) {
        return false;
      }
      namedFacts.put("u", fact);
      return true;
    }
    return false;
  }
  
  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
