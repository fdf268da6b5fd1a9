// Stand-in for the entity store library: a query result worked out as a list of ids when it is iterated.
package jetbrains.exodus.entitystore.iterate;

import java.util.Iterator;
import java.util.List;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;

public abstract class ComputedEntityIterable extends EntityIterableBase {
  protected ComputedEntityIterable(PersistentEntityStore store) {
    super(store);
  }

  protected abstract List<EntityId> compute(PersistentStoreTransactionImpl txn);

  public List<EntityId> toIdList(PersistentStoreTransaction txn) {
    return compute((PersistentStoreTransactionImpl) txn);
  }

  public EntityIterator getIteratorImpl(PersistentStoreTransaction txn) {
    final Iterator<EntityId> ids = compute((PersistentStoreTransactionImpl) txn).iterator();
    return new EntityIteratorBase(this) {
      protected boolean hasNextImpl() {
        return ids.hasNext();
      }

      protected EntityId nextIdImpl() {
        return ids.next();
      }
    };
  }
}
