/*
 * Detects, after a store flush, a change to the password field of an existing user, and passes
 * that user to the rule's action under the key "user". match checks each changed fact and returns
 * as soon as patternMatches accepts one. patternMatches checks the entity type, then skips users
 * added in this flush, then requires "password" among the changed fields.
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

public class AdminAudit_userPassword_InstantWhen extends AbstractInstantWhenImpl {

  Rule rule;

  public AdminAudit_userPassword_InstantWhen(Rule rule) {
    this.rule = rule;
  }

  public Map<String, Object> match(Map<Object, Set<String>> factsWithChangedFields, WorkingMemory workingMemory) {
    Map<String, Object> namedFacts = new HashMap<String, Object>();
    for (Object fact : factsWithChangedFields.keySet()) {
      // Stops at the first match, so at most one user is reported per call.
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
      Entity _fact = DnqUtils.cast(fact, "User");
      // A user created in this flush gets an initial password, and that is not logged as a change.
      if (((TransientEntityWrapper) _fact).isAdded()) {
        return false;
      }
      if (!(this.fieldsChanged(changedFields, new String[]{"password"}))) {
        return false;
      }
      namedFacts.put("user", fact);
      return true;
    }
    return false;
  }

  public InstantWhenType getType() {
    return InstantWhenType.DNQ_AFTER_FLUSH;
  }
}
