/*
 * Gives every user default watch rules on three shared saved searches, then gives each project
 * leader a creation watch on their project's lead query, and finally records the migration as
 * applied. The "Reported by me", "Assigned to me" and "Commented by me" queries are created once
 * under the root user's search request. Users are then paged in batches of 100, with an
 * intermediate commit after each batch. Projects are handled in one pass with a single commit, and
 * the applied-refactoring marker is saved and committed last.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateNotificationSearches2 extends Refactoring {
    /**
     * Users handled per batch; for example, 250 users give batches at offsets 0, 100 and 200, and
     * the last batch holds 50.
     */
    private static final int PACKAGE_SIZE = 100;
    @Override
    public void apply(Entity applicationMetaData) {
        // Counted once before the loop and used only to bound the offsets; with zero users the
        // batch loop never runs.
        final int usersSize = QueryOperations.getSize(QueryOperations.queryGetAll("User"));

        // The three queries hang off the root user's search request, so every user's rules point
        // at the same query entities.
        final Entity rootSearchRequest =
                SearchRequestImpl.getSearchRequest(((UserService) ServiceLocator.getBean("userService")).createRootIfNotExists());
        final Entity byMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, "Reported by me", "by: me");
        final Entity forMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, "Assigned to me", "for: me");
        final Entity commentedByMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, "Commented by me", "commenter: me");

        // users are processed in packages, committing after each one
        for (int pack = 0; pack < usersSize; pack += PACKAGE_SIZE) {
            // Each batch re-runs the query with skip and take, and the result is copied into a
            // list before any rules are created for it.
            for (Entity user : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("User"), pack), PACKAGE_SIZE)).toListSequence()) {
                DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(user, byMe));

                Entity forMeRule = WatchRuleImpl.getOrCreate(user, forMe);
                DefaultSavedQueriesContainer.setWatch(forMeRule);
                ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(forMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, forMeRule);

                // This rule only gets the comment-post notification flag; setWatch is not called
                // for it.
                Entity commentedByMeRule = WatchRuleImpl.getOrCreate(user, commentedByMe);
                ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(commentedByMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, commentedByMeRule);
            }
            // Commits the rules for this batch before the next batch is read.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
        }

        Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence().visitAll(new IVisitor<Entity>() {
            @Override
            public void visit(Entity project) {
                Entity leader = AssociationSemantics.getToOne(project, "leader");
                Entity leadProjectQuery = DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(
                        SearchRequestImpl.getSearchRequest(leader),
                        PrimitiveAssociationSemantics.get(project, "shortName", String.class, null),
                        PrimitiveAssociationSemantics.get(IssueAssigneeService.getAssigneeField(project), "nullValueText", String.class, null),
                        true
                );
                // A project whose leader has no matching lead query gets no rule.
                if (!EntityOperations.equals(leadProjectQuery, null)) {
                    DefaultSavedQueriesContainer.setCreateWatch(WatchRuleImpl.getOrCreate(leader, leadProjectQuery));
                }
            }
        });
        // One commit covers the leader rules of every project.
        DnqUtils.getCurrentTransientSession().intermediateCommit();

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
}
