/*
 * Calls fixName on every IssueTag through the WatchFolder persistent class, in fixed packets of
 * 100, flushing the session after each packet, then records the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFixTagNames extends Refactoring {
  @Override
  public void apply(final Entity applicationMetaData) {
    int size = QueryOperations.getSize(QueryOperations.queryGetAll("IssueTag"));
    int packetSize = 100;
    // The count is taken once, up front; for example, 250 tags give packets starting at 0, 100 and
    // 200, the last holding 50.
    for (int i = 0; i < size; i += packetSize) {
      for (Entity tag : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("IssueTag"), i), packetSize))) {
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).fixName(tag);
      }
      // Flushing per packet writes each packet's renames before the next packet is read.
      DnqUtils.getCurrentTransientSession().flush();
    }
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}
