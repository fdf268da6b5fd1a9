/*
 * Decides when the "touchOnReport" rule fires after a flush. It is the opposite of touchOnChange:
 * only an Issue fact added in the current flush matches, and it is bound as "i". Draft status and
 * changed field names are not checked. match returns the bindings of the first such issue, or an
 * empty map when there is none.
 */
package jetbrains.charisma.persistent;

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

public class IssueTouch_touchOnReport_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueTouch_touchOnReport_InstantWhen(Rule r) {
    this.rule = r;
  }

  public Map<String, Object> match(Map<Object, Set<String>> changes, WorkingMemory wm) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : changes.keySet()) {
      if (this.patternMatches(fact, changes.get(fact), namedFacts)) {
        return namedFacts;
      }
    }
    return namedFacts;
  }

  public Rule getRule() {
    return rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedFieldNames, Map<String, Object> bindings) {
    if (DnqUtils._instanceOf(fact, "Issue")) {
      Entity i = DnqUtils.cast(fact, "Issue");
      // Issues that already existed before this flush are rejected.
      if (!((TransientEntityWrapper) i).isAdded()) {
        return false;
      }
      bindings.put("i", fact);
      return true;
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
