/*
 * Decides, after a flush, whether the untagIssue rule fires. It walks the facts that had fields
 * removed and binds the first qualifying Issue under the name "i". The resulting map goes back to
 * the rule engine and is empty when no fact matched.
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

public class IssueViewRules_untagIssue_InstantWhen extends AbstractInstantWhenImpl {
    Rule rule;

    public IssueViewRules_untagIssue_InstantWhen(Rule rule) {
        this.rule = rule;
    }

    /**
     * The loop stops at the first fact that matches, so at most one issue is bound per call. Which
     * issue wins depends on the key set's iteration order.
     */
    public Map<String, Object> match(Map<Object, Set<String>> removedFacts, WorkingMemory wm) {
        Map<String, Object> namedFacts = new HashMap<String, Object>();
        for (Object fact : removedFacts.keySet()) {
            if (patternMatches(fact, removedFacts.get(fact), namedFacts)) {
                break;
            }
        }
        return namedFacts;
    }

    public Rule getRule() {
        return rule;
    }

    public boolean patternMatches(Object object, final Set<String> removedFields, Map<String, Object> namedFacts) {
        if (DnqUtils._instanceOf(object, "Issue")) {
            final Entity i = DnqUtils.cast(object, "Issue");
            // An issue that still exists and has version 0 is skipped. A removed issue passes this
            // check whatever its version.
            if (!(EntityOperations.isRemoved(i)) && EntityOperations.getVersion(i) == 0) {
                return false;
            }
            // Draft issues never match, even if they were removed.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isDraft(i)) {
                return false;
            }
            namedFacts.put("i", object);
            return true;
        }
        return false;
    }

    public InstantWhenType getType() {
        // Declares that this condition is evaluated after the DNQ flush, not during the
        // transaction.
        return InstantWhenType.DNQ_AFTER_FLUSH;
    }
}
