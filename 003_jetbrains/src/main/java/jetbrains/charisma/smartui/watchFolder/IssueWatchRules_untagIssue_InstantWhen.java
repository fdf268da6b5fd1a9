/*
 * Decides, after a DNQ flush, whether the untagIssue rule fires: patternMatches accepts an Issue
 * only if it is not a draft, not a brand-new live issue, has state among its changed fields and is
 * resolved now. The first such issue is bound under i; IssueWatchRules_untagIssue_Then then
 * compares it with its previous version before removing any tags.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_untagIssue_InstantWhen extends AbstractInstantWhenImpl {

    Rule rule;

    public IssueWatchRules_untagIssue_InstantWhen(Rule rule) {
        super();
        this.rule = rule;
    }

    /**
     * Only the first matching issue in the flush is bound; the map stays empty if none qualifies.
     */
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

    public boolean patternMatches(Object currentFact, Set<String> changedFields, Map<String, Object> namedFacts) {
        if (DnqUtils._instanceOf(currentFact, "Issue")) {
            Entity issue = DnqUtils.cast(currentFact, "Issue");
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
                return false;
            }
            // A live issue at version 0 has no earlier state to compare against and is skipped;
            // removed issues go on.
            if (!EntityOperations.isRemoved(issue) && EntityOperations.getVersion(issue) == 0) {
                return false;
            }
            // Fires only on flushes where state is among the changed fields.
            if (!fieldsChanged(changedFields, new String[]{"state"})) {
                return false;
            }
            // Requires the current version to be resolved; the Then checks that the previous
            // version was not, so together they catch the move into a resolved state.
            if (!((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isResolved(issue)) {
                return false;
            }
            namedFacts.put("i", currentFact);
            return true;
        }
        return false;
    }

    public InstantWhenType getType() {
        return InstantWhenType.DNQ_AFTER_FLUSH;
    }
}
