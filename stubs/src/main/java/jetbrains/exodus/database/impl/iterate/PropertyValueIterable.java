// Stand-in for the entity store library: entities of a type whose property equals a value.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class PropertyValueIterable extends ComputedEntityIterable {
  private final int entityTypeId;
  private final String propertyName;
  private final Comparable value;

  public PropertyValueIterable(PersistentEntityStoreImpl store, int entityTypeId, int propertyId, Comparable value) {
    super(store);
    this.entityTypeId = entityTypeId;
    this.propertyName = store.getPropertyName(propertyId);
    this.value = value;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      Comparable v = data.getProperty(propertyName);
      if (v != null && PersistentStoreTransactionImpl.compareValues(v, value) == 0) {
        result.add(data.getId());
      }
    }
    return result;
  }
}
