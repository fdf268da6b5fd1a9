/*
 * Detects, after a store flush, an existing user group whose addNewUser flag changed, and passes
 * it to the rule's action under the key "userGroup". match tries each changed fact in the map's
 * iteration order and returns as soon as patternMatches accepts one. patternMatches first checks
 * the entity type, then skips groups added in this flush, then requires addNewUser among the
 * changed fields.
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

public class AdminAudit_userGroup_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public AdminAudit_userGroup_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      // Only the first matching group is recorded; other groups changed in the same flush are not
      // returned by this call.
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
    if (DnqUtils._instanceOf(fact, "UserGroup")) {
      Entity _fact = DnqUtils.cast(fact, "UserGroup");
      // A newly added group's starting flag value is not treated as a toggle.
      if (((TransientEntityWrapper) _fact).isAdded()) {
        return false;
      }
      if (!(this.fieldsChanged(changedFields, new String[]{"addNewUser"}))) {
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
