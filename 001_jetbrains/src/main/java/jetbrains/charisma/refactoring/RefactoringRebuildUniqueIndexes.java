/*
 * Deletes the RefactoringDescriptor records stored under this refactoring's name, then drops and
 * rebuilds the unique property indexes. A constraint failure while deleting is tolerated: the
 * session is reverted and the indexes are still rebuilt, but the refactoring is not recorded as
 * applied. The applied record is written only after a clean flush. shouldApply turns the whole
 * step off in test mode.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringRebuildUniqueIndexes extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringRebuildUniqueIndexes.class);

  /**
   * Returns false in test mode, so the index rebuild is skipped there.
   */
  public boolean shouldApply(Entity applicationMetaData) {
    return !ConfigurationUtil.isTestMode();
  }

  @Override
  public void apply(Entity applicationMetaData) {
    // Starts true and is cleared only after the flush succeeds, so any caught failure leaves the
    // refactoring unrecorded.
    boolean wasExcecption = true;

    try {
      // remove descriptors
      Sequence.fromIterable(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", this.getName()))).
        visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            EntityOperations.remove(it);
          }
        });
      DnqUtils.getCurrentTransientSession().flush();
      wasExcecption = false;
    } catch (ConstraintsValidationException cve) {
      // this may happen if DB index was corrupted
      DnqUtils.getCurrentTransientSession().revert();
      if (log.isWarnEnabled()) {
        log.warn("Corrupted index", cve);
      }
    }

    DnqUtils.removeUniquePropertyIndexes();
    // When unique indexes are postponed, they are removed here but not initialised by this method.
    if (!TransientStoreUtil.isPostponeUniqueIndexes()) {
      DnqUtils.initUniqueProperties();
    }

    // Writes the applied record only after a clean removal, and only if one is not already
    // present, so no duplicate is stored.
    if (!wasExcecption && !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).refactoringApplied(getName(), applicationMetaData)) {
      ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    }
  }

}
