/*
 * Pins each watch folder for its own owner. First, every watch folder's name is fixed and the
 * changes are flushed. Then doUnit batches select folders that are not yet pinned for their owner.
 * Folders with an owner are pinned, and folders without one are logged and removed. The
 * refactoring is recorded as applied at the end.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringPinWatchfolderToUser extends Refactoring {
  protected static Log log = LogFactory.getLog(RefactoringPinWatchfolderToUser.class);

  public RefactoringPinWatchfolderToUser() {
  }

  public void apply(Entity metadata) {
    Sequence.fromIterable(QueryOperations.queryGetAll("WatchFolder")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).fixName(it);
      }
    });
    // Persists the name fixes before the batched pinning starts.
    DnqUtils.getCurrentTransientSession().flush();

    doUnit("Pinned %d watch-folders", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Each call takes at most count folders not yet pinned by their owner. Pinned and removed
        // folders drop out of later selections.
        Iterable<Entity> toPin = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.queryGetAll("WatchFolder")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isWatched(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getOwner(it), RuleType.PINNED, it));
          }
        }), count)).toListSequence();
        for (Entity wf : toPin) {
          Entity owner = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(wf, "WatchFolder")).getOwner(wf);
          // A folder without an owner cannot be pinned for anyone, so it is deleted instead of
          // being left for the next batch.
          if (EntityOperations.equals(owner, null)) {
            if (log.isWarnEnabled()) {
              log.warn("WatchFolder with null owner (name: " + (String) PrimitiveAssociationSemantics.get(wf, "name", String.class, IssueFolderImpl.getNullName()) + "), eliminate it: " + wf);
            }
            EntityOperations.remove(wf);
            continue;
          }
          ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(wf, "WatchFolder")).setPinned(owner, true, wf);
        }
        // Counts removed folders as well as pinned ones, since both were part of the selected
        // batch.
        return QueryOperations.getSize(toPin);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metadata);
  }
}
