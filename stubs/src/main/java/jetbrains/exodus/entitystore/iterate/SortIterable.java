// Stand-in for the entity store library: entities of a source ordered as they stand in an ordered result of the same type
// (e.g. all entities sorted by a property); the others keep their order after them.
package jetbrains.exodus.entitystore.iterate;

import java.util.List;
import jetbrains.exodus.database.impl.iterate.EntityIterableDecoratorBase;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;

public class SortIterable extends EntityIterableDecoratorBase {
  private final EntityIterableBase order;
  private final int entityTypeId;
  private final boolean ascending;

  public SortIterable(PersistentEntityStoreImpl store, EntityIterableBase order, EntityIterableBase source, int entityTypeId, boolean ascending) {
    super(store, source);
    this.order = order;
    this.entityTypeId = entityTypeId;
    this.ascending = ascending;
  }

  public EntityIterableBase getOrder() {
    return order;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> order = this.order.toIdList(txn);
    if (!(ascending)) {
      java.util.Collections.reverse(order);
    }
    return txn.sortByOrder(source.toIdList(txn), order);
  }
}
