/*
 * Decides, after a DNQ flush, whether the commentPosted rule fires: match hands each changed
 * entity and its changed field names to patternMatches, and stops at the first IssueComment that
 * passes, binding it under c for the paired Then to read.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.businessRules.runtime.InstantWhenType;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.impl.AbstractInstantWhenImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_commentPosted_InstantWhen extends AbstractInstantWhenImpl {

    Rule rule;

    public IssueWatchRules_commentPosted_InstantWhen(Rule rule) {
        super();
        this.rule = rule;
    }

    /**
     * Returns at the first match, so one comment is bound even if the flush changed several; with
     * no match the map comes back empty, because patternMatches writes to it only when it returns
     * true.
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
        if (DnqUtils._instanceOf(currentFact, "IssueComment")) {
            DnqUtils.cast(currentFact, "IssueComment");
            // The comment is rejected whenever thereAreChangesExcepting returns false for its
            // changed fields and these four names.
            if (!thereAreChangesExcepting(changedFields, new String[]{"replies", "text", "permittedGroup", "project"})) {
                return false;
            }
            namedFacts.put("c", currentFact);
            return true;
        }
        return false;
    }

    /**
     * Tells the rule runtime to check this condition at the DNQ_AFTER_FLUSH point.
     */
    public InstantWhenType getType() {
        return InstantWhenType.DNQ_AFTER_FLUSH;
    }
}
