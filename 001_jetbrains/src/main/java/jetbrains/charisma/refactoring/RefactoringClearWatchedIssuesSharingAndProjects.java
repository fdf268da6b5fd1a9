/*
 * Strips sharing from every star-named issue tag by deleting the entities linked through its
 * sharingSetting and updateShareSetting associations. Work proceeds in rounds of at most PACK_SIZE
 * matching tags. Each round deletes the linked settings, flushes the transient session and logs a
 * running total, and the loop repeats while a round comes back full. After the loop the
 * refactoring is recorded as applied on the application metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringClearWatchedIssuesSharingAndProjects extends Refactoring {
  /**
   * Upper bound on tags handled per round; a round that returns exactly this many triggers another
   * query.
   */
  private static final int PACK_SIZE = 100;

  protected static Log log = LogFactory.getLog(RefactoringClearWatchedIssuesSharingAndProjects.class);

  @Override
  public void apply(Entity applicationMetaData) {
    List<Entity> watchedIssuesTags;
    int i = 0;
    // The loop ends after the first round with fewer than 100 tags, so 250 matching tags take
    // rounds of 100, 100 and 50, while exactly 200 need a third, empty round.
    do {
      // There is no skip: each round queries from the start for star tags still holding either
      // setting.
      watchedIssuesTags = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "IssueTag", new And(new PropertyEqual("name", IssueTagImpl.getStar()),
          new Or(
              new UnaryNot(new LinkEqual("sharingSetting", null)), new UnaryNot(new LinkEqual("updateShareSetting", null))
          ))), PACK_SIZE)).toListSequence();
      for (Entity watchedIssuesTag : watchedIssuesTags) {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(watchedIssuesTag, "sharingSetting"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(watchedIssuesTag, "sharingSetting"));
        }
        if (!EntityOperations.equals(AssociationSemantics.getToOne(watchedIssuesTag, "updateShareSetting"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(watchedIssuesTag, "updateShareSetting"));
        }
      }
      // Persists this round's deletions before the next query runs.
      DnqUtils.getCurrentTransientSession().flush();
      i += QueryOperations.getSize(watchedIssuesTags);
      if (log.isInfoEnabled()) {
        log.info(getClass().getSimpleName() + ": " + i + " explicit tags processed (removed sharing)");
      }
    } while (QueryOperations.getSize(watchedIssuesTags) >= PACK_SIZE);
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
