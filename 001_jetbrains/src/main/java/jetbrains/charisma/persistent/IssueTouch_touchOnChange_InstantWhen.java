/*
 * Decides when the "touchOnChange" rule fires after a flush. The match method walks the changed
 * facts and binds the first one that passes patternMatches as "i". A fact passes only if it is an
 * Issue that is not a draft and was not added in this flush. At least one of its changed fields
 * must also be something other than activities, tags, updatedBy or updated.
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

public class IssueTouch_touchOnChange_InstantWhen extends AbstractInstantWhenImpl {
  Rule rule;

  public IssueTouch_touchOnChange_InstantWhen(Rule r) {
    this.rule = r;
  }

  /**
   * Returns the bindings of the first matching fact. When nothing matches, the map is empty, since
   * patternMatches writes a binding only when it returns true.
   */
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
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
        return false;
      }
      // New issues are left out here; the touchOnReport rule matches exactly those.
      if (((TransientEntityWrapper) i).isAdded()) {
        return false;
      }
      // Example: a change set of {tags, updated} gives false, while {summary, updated} passes.
      if (!(thereAreChangesExcepting(changedFieldNames, new String[]{"activities", "tags", "updatedBy", "updated"}))) {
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
