// Stand-in for the entity store library: all entities of one type.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class EntitiesOfTypeIterable extends ComputedEntityIterable {
  private final int entityTypeId;

  public EntitiesOfTypeIterable(jetbrains.exodus.entitystore.PersistentStoreTransaction txn, PersistentEntityStoreImpl store, int entityTypeId) {
    this(store, entityTypeId);
  }

  public EntitiesOfTypeIterable(PersistentEntityStoreImpl store, int entityTypeId) {
    super(store);
    this.entityTypeId = entityTypeId;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      result.add(data.getId());
    }
    return result;
  }
}
