/*
 * Decides, after a DNQ flush, whether the newIssue rule fires for an Issue entity, binding the
 * first qualifying one under i for IssueWatchRules_newIssue_Then. Two paths lead in: a live issue
 * still at version 0, or any issue whose draftOwner field changed; either way drafts are turned
 * away.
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

public class IssueWatchRules_newIssue_InstantWhen extends AbstractInstantWhenImpl {

    Rule rule;

    public IssueWatchRules_newIssue_InstantWhen(Rule rule) {
        super();
        this.rule = rule;
    }

    /**
     * Returns at the first match; with none, the empty map tells the caller the condition failed.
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
            // Rejects only when draftOwner did not change and the issue is removed or past version
            // 0. A live issue at version 0 passes; so does an issue at version 5 if draftOwner is
            // among its changed fields.
            if (!fieldsChanged(changedFields, new String[]{"draftOwner"})
                    && (EntityOperations.isRemoved(issue) || EntityOperations.getVersion(issue) != 0)) {
                return false;
            }
            // Checked after the version test, so an issue that still counts as a draft is dropped
            // even when draftOwner changed.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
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
