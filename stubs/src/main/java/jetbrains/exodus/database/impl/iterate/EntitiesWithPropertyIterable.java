// Stand-in for the entity store library: entities of a type that have the property.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class EntitiesWithPropertyIterable extends ComputedEntityIterable {
  private final int entityTypeId;
  private final String propertyName;

  public EntitiesWithPropertyIterable(PersistentEntityStoreImpl store, int entityTypeId, int propertyId) {
    super(store);
    this.entityTypeId = entityTypeId;
    this.propertyName = store.getPropertyName(propertyId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      if (data.getProperty(propertyName) != null) {
        result.add(data.getId());
      }
    }
    return result;
  }
}
