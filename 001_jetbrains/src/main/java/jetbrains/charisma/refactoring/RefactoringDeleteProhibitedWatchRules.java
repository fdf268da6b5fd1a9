/*
 * Removes watch rules whose owner can no longer read the watch folder the rule belongs to. Every
 * rule of every folder is checked with isFolderAccessible for the READ operation, and removed and
 * kept rules are counted separately. Both totals are logged at info level, and the refactoring is
 * then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDeleteProhibitedWatchRules extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringDeleteProhibitedWatchRules.class);

  @Override
  public void apply(Entity entity) {
    int deleted = 0;
    int remains = 0;
    Operation readOperation = Operation.READ;
    for (Entity it : Sequence.fromIterable(QueryOperations.queryGetAll("WatchFolder"))) {
      for (Entity watchRule : Sequence.fromIterable(AssociationSemantics.getToMany(it, "watchRules"))) {
        // rules whose owner can no longer read the folder are removed
        if (!((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isFolderAccessible(readOperation, AssociationSemantics.getToOne(watchRule, "owner"), it)) {
          EntityOperations.remove(watchRule);
          deleted++;
        } else {
          remains++;
        }
      }
    }
    // The two totals go out as separate log lines, each only when info logging is enabled.
    if (log.isInfoEnabled()) {
      log.info("Deleted " + deleted + " prohibited watch rules");
    }
    if (log.isInfoEnabled()) {
      log.info(remains + " remains");
    }
    ApplicationMetaDataImpl metadata = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData");
    metadata.saveAsAppliedRefactoring(getName(), entity);
  }
}
