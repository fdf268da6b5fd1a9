/*
 * Fires after a flush for a Project that was just added or whose "leader" field changed, and binds
 * it as "project" for the leader rule's Then. match stops at the first matching fact. If no fact
 * matches, it returns an empty map.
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

public class DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;
  
  public DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_InstantWhen(Rule rule) {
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
    if (DnqUtils._instanceOf(fact, "Project")) {
      Entity entity = DnqUtils.cast(fact, "Project");
      // A project that already existed matches only when "leader" is among its changed fields; a
      // newly added project matches whatever fields changed.
      if (!(((TransientEntityWrapper) entity).isAdded()) && !(fieldsChanged(changedFields, "leader"))) {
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
