/*
 * Deletes all AttachmentThumbnail entities in passes of up to PACK, flushing after each pass, and
 * stops after the first pass that finds none. It then records the refactoring as applied under
 * NAME. No thumbnails are created here.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRebuildAttachmentThumbnails extends Refactoring {

  private static final String NAME = "Drop all AttachmentThumbnails & build them again";
  /**
   * Maximum number of entities removed per pass and per flush.
   */
  private static final int PACK = 1000;

  protected static Log log = LogFactory.getLog(RefactoringRebuildAttachmentThumbnails.class);

  @Override
  public void apply(Entity applicationMetaData) {
    final Wrappers._boolean process = new Wrappers._boolean(false);
    int processedPacks = 0;
    do {
      process.value = false;
      // No skip is needed, since entities removed and flushed in the previous pass no longer
      // appear in the query.
      Sequence.fromIterable(QueryOperations.take(QueryOperations.queryGetAll("AttachmentThumbnail"), PACK)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          process.value = true;
          EntityOperations.remove(it);
        }
      });
      if (log.isInfoEnabled()) {
        // Logs the pass count times PACK, e.g. 3000 after the third pass, so the figure is an
        // upper bound and the final empty pass is logged too.
        log.info("Processed " + (++processedPacks * PACK));
      }
      DnqUtils.getCurrentTransientSession().flush();
    }
    while (process.value);

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(NAME, applicationMetaData);
  }


  /**
   * NAME is also the key passed to saveAsAppliedRefactoring above.
   */
  @Override
  public String getName() {
    return NAME;
  }
}
