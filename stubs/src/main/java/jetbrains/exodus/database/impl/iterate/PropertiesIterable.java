// Stand-in for the entity store library: entities of a type that have the property, ordered by its value.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class PropertiesIterable extends ComputedEntityIterable {
  private final int entityTypeId;
  private final String propertyName;

  public PropertiesIterable(PersistentEntityStoreImpl store, int entityTypeId, int propertyId) {
    super(store);
    this.entityTypeId = entityTypeId;
    this.propertyName = store.getPropertyName(propertyId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return txn.sortIds(txn.idsWithProperty(entityTypeId, propertyName), propertyName, true);
  }
}
