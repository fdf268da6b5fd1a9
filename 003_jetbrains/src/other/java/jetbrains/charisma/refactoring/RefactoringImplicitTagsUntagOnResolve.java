/*
 * Turns off the untag-on-resolve rule for every watch rule of tags named "Favorites" or "Watched
 * Issues", once, guarded by the NAME marker. apply counts the matching tags and processes them in
 * batches of PACKAGE_SIZE, with an intermediate commit after each batch. It then saves the marker
 * and commits again.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringImplicitTagsUntagOnResolve extends Refactoring {

  private static final String NAME = "Clear untag on resolve for implicit tags (Favorites, Watched Issues)";
  private static final int PACKAGE_SIZE = 100;

  @Override
  public boolean shouldApply(Entity metaDataRoot) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).refactoringApplied(NAME, metaDataRoot);
  }

  @Override
  public void apply(Entity metaDataRoot) {
    // Count taken once; for example, 150 matching tags give passes at offsets 0 and 100.
    final int size = QueryOperations.getSize(getImplicitTags());
    for (int pack = 0; pack < size; pack += PACKAGE_SIZE) {
      // getImplicitTags builds a new query for each pass, which skips pack tags and takes at most
      // PACKAGE_SIZE.
      for (Entity issueTag : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(getImplicitTags(), pack), PACKAGE_SIZE))) {
        for (Entity watchRule : new StaticTypedIterableDecorator("WatchRule", AssociationSemantics.getToMany(issueTag, "watchRules"))) {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, false, watchRule);
        }
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataRoot, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, metaDataRoot);
    // Commits the marker so that shouldApply returns false afterwards.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  /**
   * Selects tags by exact match on either name; tags with any other name are not touched, whatever
   * their rules.
   */
  private Iterable<Entity> getImplicitTags(){
    return new TreeKeepingEntityIterable(null, "IssueTag", new QueryTree.Or(
          new QueryTree.PropertyEqual("name", "Favorites"),
          new QueryTree.PropertyEqual("name", "Watched Issues")
        ));
  }
}
