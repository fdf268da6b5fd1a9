// Stand-in for the entity store library: several sorted results merged by a comparator.
package jetbrains.exodus.database.impl.iterate;

import java.util.Comparator;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class MergeSortedIterable extends ComputedEntityIterable {
  private final List<EntityIterable> sorted;
  private final Comparator<Entity> comparator;

  public MergeSortedIterable(PersistentEntityStoreImpl store, List<EntityIterable> sorted, Comparator<Entity> comparator) {
    super(store);
    this.sorted = sorted;
    this.comparator = comparator;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return ((EntityIterableBase) txn.mergeSorted(sorted, comparator)).toIdList(txn);
  }
}
