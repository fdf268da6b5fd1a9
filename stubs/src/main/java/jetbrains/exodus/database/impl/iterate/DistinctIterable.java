// Stand-in for the entity store library: the source without repeats.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class DistinctIterable extends EntityIterableDecoratorBase {

  public DistinctIterable(PersistentEntityStoreImpl store, EntityIterableBase source) {
    super(store, source);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return new ArrayList<EntityId>(new java.util.LinkedHashSet<EntityId>(source.toIdList(txn)));
  }
}
