// Stand-in for the entity store library: the source in reverse order.
package jetbrains.exodus.database.impl.iterate;

import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class EntityReverseIterable extends EntityIterableDecoratorBase {

  public EntityReverseIterable(jetbrains.exodus.entitystore.PersistentEntityStore store, EntityIterableBase source) {
    super(store, source);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = source.toIdList(txn);
    java.util.Collections.reverse(result);
    return result;
  }
}
