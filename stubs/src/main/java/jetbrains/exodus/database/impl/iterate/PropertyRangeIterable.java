// Stand-in for the entity store library: entities of a type whose property lies in a range (ends included).
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class PropertyRangeIterable extends ComputedEntityIterable {
  private final int entityTypeId;
  private final String propertyName;
  private final Comparable minValue;
  private final Comparable maxValue;

  public PropertyRangeIterable(PersistentEntityStoreImpl store, int entityTypeId, int propertyId, Comparable minValue, Comparable maxValue) {
    super(store);
    this.entityTypeId = entityTypeId;
    this.propertyName = store.getPropertyName(propertyId);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      Comparable v = data.getProperty(propertyName);
      if (v != null && PersistentStoreTransactionImpl.compareValues(v, minValue) >= 0 && PersistentStoreTransactionImpl.compareValues(v, maxValue) <= 0) {
        result.add(data.getId());
      }
    }
    return result;
  }
}
