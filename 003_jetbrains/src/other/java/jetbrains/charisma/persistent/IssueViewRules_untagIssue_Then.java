/*
 * Then-part of a business rule that holds the Rule it belongs to and, when fired, reads the issue
 * fact "i" from the named facts and hands that issue to each view tagging it.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueViewRules_untagIssue_Then implements Then {
    /**
     * Set once by the constructor and returned unchanged by getRule.
     */
    Rule rule;

    public IssueViewRules_untagIssue_Then(Rule rule) {
        this.rule = rule;
    }

    /**
     * For the issue under "i", each IssueViewWithTags that tagged it re-checks its untag
     * condition. The session is then committed part-way so those changes are written.
     */
    public void run(Map<String, Object> namedFacts, WorkingMemory wm) {
        // The issue's taggedByView links are typed as IssueViewWithTags so that each element can
        // dispatch to that class's checkUntagCondition.
        Iterable<Entity> target = new StaticTypedIterableDecorator("IssueViewWithTags", AssociationSemantics.getToMany(DnqUtils.cast(namedFacts.get("i"), "Issue"), "taggedByView"));
        for (Entity view : Sequence.fromIterable(target)) {
            ((IssueViewWithTagsImpl) DnqUtils.getPersistentClassInstance(view, "IssueViewWithTags")).checkUntagCondition(DnqUtils.cast(namedFacts.get("i"), "Issue"), view);
        }
        // Runs once, after every tagging view has been checked, not once per view.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }

    public Rule getRule() {
        return this.rule;
    }
}
