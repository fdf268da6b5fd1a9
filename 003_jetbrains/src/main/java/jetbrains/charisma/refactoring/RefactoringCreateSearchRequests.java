/*
 * Calls SearchRequestImpl.getSearchRequest for users who do not yet own a SearchRequest, in
 * batches driven by doUnit. It then records the migration name in the application metadata, so
 * shouldApply returns false afterwards.
 */
package jetbrains.charisma.refactoring;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateSearchRequests extends Refactoring {
  private static final int PACK_SIZE = 100;

  public boolean shouldApply(Entity meta) {
    return !((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).refactoringApplied(getName(), meta);
  }

  public void apply(Entity meta) {
    doUnit("Inited %d SearchRequests", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packetSize) {
        // users that do not own a SearchRequest yet
        final Iterable<Entity> users = Sequence.fromIterable(QueryOperations.take(QueryOperations.exclude(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()), QueryOperations.selectDistinct(new TreeKeepingEntityIterable(null, "SearchRequest", new QueryTree.GetAll()), "owner")), packetSize)).toListSequence();
        for (Entity user : Sequence.fromIterable(users)) {
          SearchRequestImpl.getSearchRequest(user);
        }
        // Returns how many users this batch handled; doUnit receives this count together with the
        // "Inited %d SearchRequests" format.
        return QueryOperations.getSize(users);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), meta);
  }
}
