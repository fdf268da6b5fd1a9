/*
 * Runs after a flush and decides whether any changed fact is a non-draft, already existing Issue
 * whose voters changed; if so, it binds that issue as "i". match walks the changed facts in map
 * order and stops at the first match, so one call binds at most one issue.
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

public class AutoWatch_issueVote_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public AutoWatch_issueVote_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  /**
   * patternMatches fills the shared map, and this method returns it. An empty map means no fact
   * matched.
   */
  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory session) {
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
  
  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }

  public boolean patternMatches(Object factVar, Set<String> changedFields, Map<String, Object> namedFacts) {
    
    if (!DnqUtils.<Object>_instanceOf(factVar, "Issue")) {return false;}
    Entity i = DnqUtils.<Entity>cast(factVar, "Issue");
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {return false;}
    // skip issues that have just been created
    if (!EntityOperations.isRemoved(i) && EntityOperations.getVersion(i) == 0) {
      return false;
    }
    boolean constraint = fieldsChanged(changedFields, new String[]{"voters"});
    if (!(constraint)) {
      return false;
    }
    
    namedFacts.put("i", factVar);
    
    return true;
  }
}
