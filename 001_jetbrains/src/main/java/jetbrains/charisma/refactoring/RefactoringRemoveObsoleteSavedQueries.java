/*
 * Deletes personal saved searches that match fixed name and query pairs, skipping any owned by the
 * "root" user, then records the refactoring as applied. apply calls removeQuery once per pair and
 * only then saves the refactoring name on the ApplicationMetaData instance. removeQuery passes
 * doUnit a callback that takes a batch size and returns how many queries that call deleted.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveObsoleteSavedQueries extends Refactoring {
  @Override
  public void apply(Entity metaData) {
    removeQuery("assigned to me", "for: me");
    // The query text "by: me" is paired with two names below, and each name is matched on its own.
    removeQuery("reported by me", "by: me");
    removeQuery("issues i've reported", "by: me");
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
  }

  private void removeQuery(String savedQueryName, String savedQueryValue) {
    doUnit("processed %d personal queries '" + savedQueryName + "'", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        // Finds SavedQuery entities whose name equals the given name exactly, then narrows them
        // with whereQueryIs to those whose query matches the given value.
        Iterable<Entity> savedQueries = SavedQueryImpl.whereQueryIs(QueryOperations.query((Iterable<Entity>) null, "SavedQuery", new PropertyEqual("name", savedQueryName)), savedQueryValue);
        // Fetches at most amount + 1 candidates and keeps those whose search request owner login
        // is not "root"; a missing login reads as "<no user>", so queries without an owner stay
        // eligible for deletion.
        savedQueries = Sequence.fromIterable(QueryOperations.take(savedQueries, amount.intValue() + 1)).toListSequence().where(new IWhereFilter<Entity>() {
                                            public boolean accept(Entity sq) {
                                              return nullSafeNotEquals(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sq, "searchRequest"), "owner"), "login", String.class, "<no user>"), "root");
                                            }
                                          }
        );
        // Caps the survivors at amount and copies them into a list before deleting, so the loop
        // works on a fixed set; for example, amount 10 with 11 fetched and one owned by root
        // leaves 10.
        savedQueries = Sequence.fromIterable(QueryOperations.take(savedQueries, amount)).toListSequence();
        for (Entity obsoleteQuery : Sequence.fromIterable(savedQueries)) {
          EntityOperations.remove(obsoleteQuery);
        }
        // Reports how many queries this call removed, which is 0 when nothing matched.
        return QueryOperations.getSize(savedQueries);
      }
    });
  }

  /**
   * True when the values differ; two nulls count as equal, and a null against a non-null counts as
   * different.
   */
  private static boolean nullSafeNotEquals(Object o1, Object o2) {
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }
}
