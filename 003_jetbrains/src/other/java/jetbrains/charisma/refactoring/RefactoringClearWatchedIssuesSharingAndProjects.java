/*
 * Detaches tags named "Watched Issues" or "Favorites" from their projects and deletes their
 * sharing settings. Two passes run one after the other. Each pass fetches at most PACK_SIZE
 * matching tags, changes them, commits, logs a running count, and repeats while a full batch came
 * back. Each round re-queries from the first match, so it depends on changed tags dropping out of
 * its filter. The metadata record at the end marks the migration as done.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringClearWatchedIssuesSharingAndProjects extends Refactoring {
  private static final int PACK_SIZE = 100;
  protected static Log log = LogFactory.getLog(RefactoringClearWatchedIssuesSharingAndProjects.class);

  public boolean shouldApply(Entity meta) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).refactoringApplied(getName(), meta);
  }

  public void apply(Entity meta) {
    int tagsProcessed = 0;
    List<Entity> tags;
    do {
      // Selects tags with at least one associated project; clearing that link below removes a tag
      // from this result, so the next round sees only untouched tags.
      tags = Sequence.fromIterable(QueryOperations.take(new TreeKeepingEntityIterable(null, "IssueTag", new QueryTree.And(new QueryTree.Or(new QueryTree.PropertyEqual("name", "Watched Issues"), new QueryTree.PropertyEqual("name", "Favorites")), new QueryTree.LinkNotNull("associatedProjects"))), PACK_SIZE)).toListSequence();
      for (Entity tag : ListSequence.fromList(tags)) {
        DirectedAssociationSemantics.clearToMany(tag, "associatedProjects");
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Example: 250 matching tags give rounds of 100, 100 and 50, and the loop stops after the
      // 50. With exactly 200, a third, empty round runs before the loop stops.
      tagsProcessed += QueryOperations.getSize(tags);
      if (log.isInfoEnabled()) {
        log.info(getClass().getSimpleName() + ": " + tagsProcessed + " explicit tags processed (removed associated projects)");
      }
    } while (QueryOperations.getSize(tags) >= PACK_SIZE);

    // Reset so the second pass logs its own count starting from zero.
    tagsProcessed = 0;
    List<Entity> tags1;
    do {
      // Matches tags that have a sharingSetting or an updateShareSetting, so a tag with only one
      // of the two still qualifies.
      tags1 = Sequence.fromIterable(QueryOperations.take(new TreeKeepingEntityIterable(null, "IssueTag", new QueryTree.And(new QueryTree.Or(new QueryTree.PropertyEqual("name", "Watched Issues"), new QueryTree.PropertyEqual("name", "Favorites")), new QueryTree.Or(new QueryTree.UnaryNot(new QueryTree.LinkEqual("sharingSetting", null)), new QueryTree.UnaryNot(new QueryTree.LinkEqual("updateShareSetting", null))))), PACK_SIZE)).toListSequence();
      for (Entity tag : ListSequence.fromList(tags1)) {
        // Each link is checked on its own because a tag may hold just one of the two settings; the
        // linked setting entities themselves are deleted, not just unlinked.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(tag, "sharingSetting"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(tag, "sharingSetting"));
        }
        if (!EntityOperations.equals(AssociationSemantics.getToOne(tag, "updateShareSetting"), null)) {
          EntityOperations.remove(AssociationSemantics.getToOne(tag, "updateShareSetting"));
        }
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      tagsProcessed += QueryOperations.getSize(tags1);
      if (log.isInfoEnabled()) {
        log.info(getClass().getSimpleName() + ": " + tagsProcessed + " explicit tags processed (removed sharing)");
      }
    } while (QueryOperations.getSize(tags1) >= PACK_SIZE);

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), meta);
  }
}
