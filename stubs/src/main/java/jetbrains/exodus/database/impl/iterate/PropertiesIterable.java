// Stand-in for the entity store library: entities of a type that have the property, ordered by its value.
package jetbrains.exodus.database.impl.iterate;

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

  /**
   * Its iterator also gives the property value of the current entity.
   */
  public jetbrains.exodus.entitystore.EntityIterator getIteratorImpl(jetbrains.exodus.entitystore.PersistentStoreTransaction txn) {
    final PersistentStoreTransactionImpl t = (PersistentStoreTransactionImpl) txn;
    final List<EntityId> ids = compute(t);
    return new ValueIterator(this, ids, t);
  }

  private final class ValueIterator extends EntityIteratorBase implements jetbrains.exodus.entitystore.iterate.PropertyValueIterator {
    private final List<EntityId> ids;
    private final PersistentStoreTransactionImpl txn;
    private int next;

    private ValueIterator(EntityIterableBase iterable, List<EntityId> ids, PersistentStoreTransactionImpl txn) {
      super(iterable);
      this.ids = ids;
      this.txn = txn;
    }

    protected boolean hasNextImpl() {
      return next < ids.size();
    }

    protected EntityId nextIdImpl() {
      return ids.get(next++);
    }

    public Comparable currentValue() {
      EntityData data = next == 0 ? null : txn.read(ids.get(next - 1));
      return data == null ? null : data.getProperty(propertyName);
    }
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return txn.sortIds(txn.idsWithProperty(entityTypeId, propertyName), propertyName, true);
  }
}
