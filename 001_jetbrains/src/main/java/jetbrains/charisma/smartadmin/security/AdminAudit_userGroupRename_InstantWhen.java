/*
 * Decides, after a store flush, whether a user group that already existed had its name changed,
 * and if so hands it to the rule's action under the key "userGroup". match walks each changed fact
 * together with its set of changed field names. It stops at the first fact that patternMatches
 * accepts. patternMatches checks the entity type, then skips newly added groups, then requires
 * "name" among the changed fields.
 */
package jetbrains.charisma.smartadmin.security;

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

public class AdminAudit_userGroupRename_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public AdminAudit_userGroupRename_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      // Returns on the first hit, so one call reports at most one group even if several were
      // renamed in the same flush.
      if (patternMatches(fact, factsWithChangedFields.get(fact), namedFacts)) {
        return namedFacts;
      }
    }
    // With no match the result is an empty map, not null.
    return namedFacts;
  }

  public Rule getRule() {
    return rule;
  }

  public boolean patternMatches(Object fact, Set<String> changedFields, Map<String, Object> namedFacts) {
    if (DnqUtils._instanceOf(fact, "UserGroup")) {
      Entity _fact = DnqUtils.cast(fact, "UserGroup");
      // Groups created in this flush are skipped, so a new group's first name is not logged as a
      // rename.
      if (((TransientEntityWrapper) _fact).isAdded()) {
        return false;
      }
      if (!(this.fieldsChanged(changedFields, new String[]{"name"}))) {
        return false;
      }
      namedFacts.put("userGroup", fact);
      return true;
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
