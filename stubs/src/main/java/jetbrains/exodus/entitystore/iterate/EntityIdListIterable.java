// Stand-in for the entity store library: an evaluated list of entities as a query result (order kept, deleted ones dropped).
package jetbrains.exodus.entitystore.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.StoreTransaction;

public class EntityIdListIterable extends ComputedEntityIterable {
  private final List<EntityId> ids;

  public EntityIdListIterable(StoreTransaction txn, List<? extends Entity> entities) {
    super(storeOf(txn));
    ids = new ArrayList<EntityId>(entities.size());
    for (Entity e : entities) {
      if (e != null) {
        ids.add(e.getId());
      }
    }
  }

  private static PersistentEntityStore storeOf(StoreTransaction txn) {
    if (txn instanceof PersistentStoreTransaction) {
      return ((PersistentStoreTransaction) txn).getStore();
    }
    return ((PersistentStoreTransactionImpl) ((jetbrains.exodus.database.TransientStoreSession) txn).getPersistentTransaction()).getStore();
  }

  protected List<EntityId> getIds() {
    return ids;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>(ids.size());
    for (EntityId id : ids) {
      if (txn.exists(id)) {
        result.add(id);
      }
    }
    return result;
  }
}
