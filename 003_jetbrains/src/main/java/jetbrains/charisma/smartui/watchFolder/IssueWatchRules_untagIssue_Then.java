/*
 * Removes a freshly resolved issue from watch folders whose owners asked for that. run reads the
 * issue bound under i by the untagIssue condition, checks that its previous version was
 * unresolved, then walks the watch rules attached to the issue's current tags and drops the issue
 * from each folder whose rule is of type UNTAG_ON_RESOLVE.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchRules_untagIssue_Then implements Then {
    Rule rule;

    public IssueWatchRules_untagIssue_Then(Rule rule) {
        this.rule = rule;
    }

    public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {

        // Looks at the previous version, not the current one, so an issue that was already
        // resolved before this flush keeps its tags.
        if (!((IssueImpl) DnqUtils.getPersistentClassInstance(EntityOperations.getPreviousVersion(DnqUtils.cast(namedFacts.get("i"), "Issue")), "Issue")).isResolved(EntityOperations.getPreviousVersion(DnqUtils.cast(namedFacts.get("i"), "Issue")))) {
            // Gathers the distinct watch rules reachable through every tag of the issue, so a rule
            // shared by two tags is handled once.
            for (Entity watchRule : Sequence.fromIterable(QueryOperations.selectManyDistinct(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(DnqUtils.cast(namedFacts.get("i"), "Issue"), "tags")), "watchRules"))) {
                if (!EntityOperations.equals(watchRule, null)) {
                    // Only rules whose owner is the same entity as the owner of their watch folder
                    // are acted on.
                    if (EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(watchRule, "watchFolder"), "WatchFolder")).getOwner(AssociationSemantics.getToOne(watchRule, "watchFolder")), AssociationSemantics.getToOne(watchRule, "owner"))) {
                        if (((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(RuleType.UNTAG_ON_RESOLVE, watchRule)) {
                            // Treats the rule's watch folder as an IssueTag and unlinks it from
                            // the issue on both sides, tags on the issue and issues on the tag.
                            UndirectedAssociationSemantics.removeManyToMany(DnqUtils.cast(namedFacts.get("i"), "Issue"), "tags", "issues", DnqUtils.cast(AssociationSemantics.getToOne(watchRule, "watchFolder"), "IssueTag"));
                        }
                    }
                }
            }
            // Runs once after the loop and only inside the previous-version check, so it covers
            // every removal made above.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
        }
    }

    public Rule getRule() {
        return rule;
    }
}
