/*
 * Runs after a flush, picks the first changed IssueComment that has a changed field other than
 * replies and text, and binds it as "c" for the newComment rule. Facts of any other type are
 * skipped, and an empty result map means nothing matched.
 */
package jetbrains.charisma.persistent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_newComment_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public AutoWatch_newComment_InstantWhen(Rule rule) {
    this.rule = rule;
  }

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
    
    if (!DnqUtils.<Object>_instanceOf(factVar, "IssueComment")) {return false;}
    DnqUtils.cast(factVar, "IssueComment");
    // The comment is rejected when its changed fields are only replies, only text, or both. One
    // more changed field is enough for it to match.
    boolean constraint0 = thereAreChangesExcepting(changedFields, new String[]{"replies", "text"});
    if (!(constraint0)) {
      return false;
    }
    
    namedFacts.put("c", factVar);
    
    return true;
  }
}
