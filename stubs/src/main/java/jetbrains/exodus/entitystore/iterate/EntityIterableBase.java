// Stand-in for the entity store library: base of query results. Results are worked out in the transaction that iterates them
// (the thread's current one), so a result kept from an earlier session stays usable.
package jetbrains.exodus.entitystore.iterate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.database.impl.iterate.EntityReverseIterable;
import jetbrains.exodus.database.impl.iterate.SortResultIterable;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.util.EntityIdSet;

public abstract class EntityIterableBase implements EntityIterable {
  public static final EntityIterableBase EMPTY = new EntityIterableBase(null) {
    public EntityIterator getIteratorImpl(PersistentStoreTransaction txn) {
      return EntityIteratorBase.EMPTY;
    }

    public List<EntityId> toIdList(PersistentStoreTransaction txn) {
      return new ArrayList<EntityId>();
    }
  };

  protected final PersistentEntityStore store;

  protected EntityIterableBase(PersistentEntityStore store) {
    this.store = store;
  }

  public PersistentEntityStore getStore() {
    return store;
  }

  public abstract EntityIterator getIteratorImpl(PersistentStoreTransaction txn);

  /**
   * The thread's current transaction, or a read-only view of the committed state.
   */
  public PersistentStoreTransactionImpl getCurrentTransaction() {
    PersistentStoreTransaction txn = store == null ? null : store.getCurrentTransaction();
    return txn != null ? (PersistentStoreTransactionImpl) txn : new PersistentStoreTransactionImpl((PersistentEntityStoreImpl) store);
  }

  public StoreTransaction getTransaction() {
    return getCurrentTransaction();
  }

  public EntityIterator iterator() {
    if (store == null) {
      return EntityIteratorBase.EMPTY;
    }
    PersistentStoreTransactionImpl txn = getCurrentTransaction();
    EntityIterator result = getIteratorImpl(txn);
    if (result instanceof EntityIteratorBase) {
      ((EntityIteratorBase) result).setTransaction(txn);
    }
    return result;
  }

  public List<EntityId> toIdList(PersistentStoreTransaction txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    if (store == null) {
      return result;
    }
    EntityIterator it = getIteratorImpl(txn);
    while (it.hasNext()) {
      EntityId id = it.nextId();
      if (id != null) {
        result.add(id);
      }
    }
    return result;
  }

  /**
   * Ids of any iterable in the given transaction.
   */
  public static List<EntityId> idsOf(EntityIterable iterable, PersistentStoreTransactionImpl txn) {
    if (iterable == null) {
      return new ArrayList<EntityId>();
    }
    if (iterable instanceof EntityIterableBase) {
      return ((EntityIterableBase) iterable).toIdList(txn);
    }
    List<EntityId> result = new ArrayList<EntityId>();
    for (Entity e : iterable) {
      if (e != null) {
        result.add(e.getId());
      }
    }
    return result;
  }

  protected List<EntityId> ids() {
    return toIdList(getCurrentTransaction());
  }

  private PersistentEntityStore storeWith(EntityIterable right) {
    if (store != null) {
      return store;
    }
    return right instanceof EntityIterableBase ? ((EntityIterableBase) right).store : null;
  }

  public EntityIdSet toSet(PersistentStoreTransaction txn) {
    EntityIdSet result = new EntityIdSet();
    for (EntityId id : toIdList(txn)) {
      result.add(id);
    }
    return result;
  }

  public boolean isEmpty() {
    if (store == null) {
      return true;
    }
    EntityIterator it = getIteratorImpl(getCurrentTransaction());
    return !(it.hasNext());
  }

  public long size() {
    return ids().size();
  }

  public long count() {
    return size();
  }

  public long getRoughCount() {
    return size();
  }

  public int indexOf(Entity entity) {
    return entity == null ? -1 : ids().indexOf(entity.getId());
  }

  public boolean contains(Entity entity) {
    return indexOf(entity) >= 0;
  }

  public Entity getFirst() {
    EntityIterator it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  public Entity getLast() {
    PersistentStoreTransactionImpl txn = getCurrentTransaction();
    List<EntityId> ids = toIdList(txn);
    return ids.isEmpty() ? null : txn.wrap(ids.get(ids.size() - 1));
  }

  public EntityIterable getSource() {
    return this;
  }

  public EntityIterableHandle getHandle() {
    return getHandleImpl();
  }

  protected EntityIterableHandle getHandleImpl() {
    // Each object gets its own handle here, built from its class name and identity hash, so two
    // results of the same query never share a handle. This is unlike the library, whose handles
    // are built from the query itself so that equal queries match.
    final String handle = getClass().getName() + "@" + System.identityHashCode(this);
    return new EntityIterableHandle() {
      public EntityIterableType getType() {
        return EntityIterableType.FILTER;
      }

      public String getStringHandle() {
        return handle;
      }

      public void getStringHandle(StringBuilder builder) {
        builder.append(handle);
      }
    };
  }

  public boolean isSortedById() {
    return false;
  }

  public boolean canBeCached() {
    return false;
  }

  public boolean isSortResult() {
    return false;
  }

  public EntityIterable asSortResult() {
    return new SortResultIterable(store, this);
  }

  public EntityIterable intersect(final EntityIterable right) {
    return new ComputedEntityIterable(storeWith(right)) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        Set<EntityId> r = new HashSet<EntityId>(idsOf(right, txn));
        List<EntityId> result = new ArrayList<EntityId>();
        for (EntityId id : new LinkedHashSet<EntityId>(EntityIterableBase.this.toIdList(txn))) {
          if (r.contains(id)) {
            result.add(id);
          }
        }
        return result;
      }
    };
  }

  public EntityIterable intersectSavingOrder(EntityIterable right) {
    return intersect(right);
  }

  public EntityIterable union(final EntityIterable right) {
    return new ComputedEntityIterable(storeWith(right)) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        Set<EntityId> result = new LinkedHashSet<EntityId>(EntityIterableBase.this.toIdList(txn));
        result.addAll(idsOf(right, txn));
        return new ArrayList<EntityId>(result);
      }
    };
  }

  public EntityIterable minus(final EntityIterable right) {
    return new ComputedEntityIterable(storeWith(right)) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        Set<EntityId> r = new HashSet<EntityId>(idsOf(right, txn));
        List<EntityId> result = new ArrayList<EntityId>();
        for (EntityId id : EntityIterableBase.this.toIdList(txn)) {
          if (!(r.contains(id))) {
            result.add(id);
          }
        }
        return result;
      }
    };
  }

  public EntityIterable concat(final EntityIterable right) {
    return new ComputedEntityIterable(storeWith(right)) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        List<EntityId> result = new ArrayList<EntityId>(EntityIterableBase.this.toIdList(txn));
        result.addAll(idsOf(right, txn));
        return result;
      }
    };
  }

  public EntityIterable skip(final int number) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        List<EntityId> all = EntityIterableBase.this.toIdList(txn);
        return number >= all.size() ? new ArrayList<EntityId>() : new ArrayList<EntityId>(all.subList(Math.max(0, number), all.size()));
      }
    };
  }

  public EntityIterable take(final int number) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        List<EntityId> all = EntityIterableBase.this.toIdList(txn);
        return new ArrayList<EntityId>(all.subList(0, Math.max(0, Math.min(number, all.size()))));
      }
    };
  }

  public EntityIterable distinct() {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        return new ArrayList<EntityId>(new LinkedHashSet<EntityId>(EntityIterableBase.this.toIdList(txn)));
      }
    };
  }

  public EntityIterable reverse() {
    return new EntityReverseIterable(store, this);
  }

  /**
   * The first target of the link of each entity, without repeats.
   */
  public EntityIterable selectDistinct(final String linkName) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        Set<EntityId> result = new LinkedHashSet<EntityId>();
        for (EntityId id : EntityIterableBase.this.toIdList(txn)) {
          List<EntityId> targets = txn.getLinkTargets(id, linkName);
          if (!(targets.isEmpty())) {
            result.add(targets.get(0));
          }
        }
        return new ArrayList<EntityId>(result);
      }
    };
  }

  /**
   * All targets of the link of each entity, without repeats.
   */
  public EntityIterable selectManyDistinct(final String linkName) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        Set<EntityId> result = new LinkedHashSet<EntityId>();
        for (EntityId id : EntityIterableBase.this.toIdList(txn)) {
          result.addAll(txn.getLinkTargets(id, linkName));
        }
        return new ArrayList<EntityId>(result);
      }
    };
  }
}
