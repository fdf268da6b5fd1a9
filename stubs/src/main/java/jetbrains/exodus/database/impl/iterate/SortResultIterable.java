// Stand-in for the entity store library: the source marked as a sorted result.
package jetbrains.exodus.database.impl.iterate;

import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class SortResultIterable extends EntityIterableDecoratorBase {

  public SortResultIterable(jetbrains.exodus.entitystore.PersistentEntityStore store, EntityIterableBase source) {
    super(store, source);
  }

  public boolean isSortResult() {
    return true;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return source.toIdList(txn);
  }
}
