// Stand-in for the entity store library: base of iterators that yield entity ids; entities are made by the iterating transaction.
package jetbrains.exodus.database.impl.iterate;

import java.util.NoSuchElementException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public abstract class EntityIteratorBase implements EntityIterator {
  public static final EntityIteratorBase EMPTY = new EntityIteratorBase(null) {
    protected boolean hasNextImpl() {
      return false;
    }

    protected EntityId nextIdImpl() {
      return null;
    }
  };

  private final EntityIterableBase iterable;
  private PersistentStoreTransactionImpl txn;

  protected EntityIteratorBase(EntityIterableBase iterable) {
    this.iterable = iterable;
  }

  public EntityIterableBase getIterable() {
    return iterable;
  }

  public void setTransaction(PersistentStoreTransactionImpl txn) {
    this.txn = txn;
  }

  protected abstract boolean hasNextImpl();

  protected abstract EntityId nextIdImpl();

  public boolean hasNext() {
    return hasNextImpl();
  }

  public Entity next() {
    EntityId id = nextId();
    if (id == null) {
      return null;
    }
    if (txn == null) {
      txn = iterable.getCurrentTransaction();
    }
    return txn.wrap(id);
  }

  public EntityId nextId() {
    if (!(hasNextImpl())) {
      throw new NoSuchElementException();
    }
    return nextIdImpl();
  }

  public boolean skip(int number) {
    while (number-- > 0) {
      if (!(hasNextImpl())) {
        return false;
      }
      nextIdImpl();
    }
    return hasNextImpl();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  public boolean dispose() {
    return true;
  }

  public boolean shouldBeDisposed() {
    return false;
  }
}
