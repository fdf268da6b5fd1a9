/*
 * Sets up default notification watches. Three explicit saved queries are created on the root
 * user's SearchRequest, every user gets watch rules for them, and every project leader gets a
 * create-watch rule for a project-lead query. Users are handled in pages of PACKAGE_SIZE fetched
 * by skip and take, with a commit after each page. Projects are then visited in one pass, after
 * which the migration name is recorded and committed.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateNotificationSearches2 extends Refactoring {
  private static final int PACKAGE_SIZE = 100;

  public boolean shouldApply(Entity meta) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).refactoringApplied(getName(), meta);
  }

  public void apply(Entity meta) {
    // Counted once up front; the paging loop below steps its offset against this total.
    int usersSize = QueryOperations.getSize(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()));
    Entity rootSearchRequest = SearchRequestImpl.getSearchRequest(UserService.createRootIfNotExists());

    final Entity byMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, DefaultSavedQueriesContainer.REPORTED_BY_ME, DefaultSavedQueriesContainer.REPORTED_BY_ME_QUERY);
    final Entity forMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, DefaultSavedQueriesContainer.ASSIGNED_TO_ME, DefaultSavedQueriesContainer.ASSIGNED_TO_ME_QUERY);
    final Entity commentedByMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, DefaultSavedQueriesContainer.COMMENTED_BY_ME, DefaultSavedQueriesContainer.COMMENTED_BY_ME_QUERY);

    // Example: with 250 users the offsets are 0, 100 and 200, and the last page holds 50 users.
    for (int packet = 0; packet < usersSize; packet += PACKAGE_SIZE) {
      for (Entity user : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()), packet), PACKAGE_SIZE)).toListSequence()) {
        // The reported-by-me rule gets setWatch only. The assigned-to-me rule gets setWatch plus
        // notification on new issues. The commented-by-me rule gets only notification on posted
        // comments, without setWatch.
        DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(user, byMe));
        Entity forMeRule = WatchRuleImpl.getOrCreate(user, forMe);
        DefaultSavedQueriesContainer.setWatch(forMeRule);
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(forMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, forMeRule);
        Entity commentedByMeRule = WatchRuleImpl.getOrCreate(user, commentedByMe);
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(commentedByMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, commentedByMeRule);
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        // Each project's leader gets its own project-lead query, built on that leader's
        // SearchRequest, and a create-watch rule for it.
        Entity leader = AssociationSemantics.getToOne(project, "leader");
        DefaultSavedQueriesContainer.setCreateWatch(WatchRuleImpl.getOrCreate(leader, DefaultSavedQueriesContainer.createProjectLeadExplicitQuery(SearchRequestImpl.getSearchRequest(leader), project)));
      }
    });
    // Commits the project pass before the migration is recorded; the record is then committed
    // separately.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), meta);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }
}
