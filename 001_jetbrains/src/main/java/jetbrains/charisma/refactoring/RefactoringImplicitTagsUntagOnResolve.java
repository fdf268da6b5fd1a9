/*
 * Switches off UNTAG_ON_RESOLVE on every watch rule of the tags picked by getImplicitTags, in
 * batches of PACKAGE_SIZE tags, flushing the session after each batch, then records itself as
 * applied under NAME.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringImplicitTagsUntagOnResolve extends Refactoring {

  /**
   * Returned by getName and also passed to saveAsAppliedRefactoring, so both use the same key.
   */
  private static final String NAME = "Clear untag on resolve for implicit tags (Favorites, Watched Issues)";

  private static final int PACKAGE_SIZE = 100;

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void apply(Entity applicationMetaData) {
    // The count is taken once and the query is rerun per batch; with 250 tags, i is 0, 100 and
    // 200, giving batches of 100, 100 and 50. The offsets stay valid because the loop changes
    // watch rules, not tag names.
    int size = QueryOperations.getSize(getImplicitTags());
    for (int i = 0; i < size; i += PACKAGE_SIZE) {
      Iterable<Entity> pkg = QueryOperations.take(QueryOperations.skip(getImplicitTags(), i), PACKAGE_SIZE);
      for (Entity tag : Sequence.fromIterable(pkg)) {
        for (Entity watchRule : Sequence.fromIterable(AssociationSemantics.getToMany(tag, "watchRules"))) {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, false, watchRule);
        }
      }
      // Writes each batch's changes before the next batch is read.
      DnqUtils.getCurrentTransientSession().flush();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, applicationMetaData);
  }

  /**
   * Selects IssueTag entities named IssueTagImpl.getStar() or "Watched Issues".
   */
  private Iterable<Entity> getImplicitTags() {
    return QueryOperations.query(null, "IssueTag",
        new Or(new PropertyEqual("name", IssueTagImpl.getStar()),
                new PropertyEqual("name", "Watched Issues")
        ));
  }
}
