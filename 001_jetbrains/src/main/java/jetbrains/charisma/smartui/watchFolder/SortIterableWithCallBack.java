/*
 * Decorates an entity iterable so that iterating it reports progress to a callback. compute takes
 * all ids of the source when an iterator is made. getOrderedIds walks down the decorators to the
 * first SortIterable and collects the ids of its order, and the iterator checks each handed-out id
 * against that set. With no callback, iteration is plain and the order is never looked up.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.impl.iterate.EntityIterableDecoratorBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.SortIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A store-sorted result (see InMemoryStableSortIterable for the in-memory one) that reports its
 * progress to callback: the count of ordered entities handed out so far after each one, and at
 * the first entity that stands in no order, or once the result is used up, the count negated,
 * after which no more calls are made. Without a SortIterable under it every entity counts.
 */
public class SortIterableWithCallBack extends EntityIterableDecoratorBase {

  private final _FunctionTypes._void_P1_E0<? super Integer> callback;

  public SortIterableWithCallBack(EntityIterableBase source, PersistentEntityStoreImpl store, _FunctionTypes._void_P1_E0<? super Integer> callback) {
    super(store, source);
    this.callback = callback;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return source.toIdList(txn);
  }

  /**
   * The ids of the order the source is sorted by, or null when the source is no SortIterable.
   */
  private Set<EntityId> getOrderedIds(PersistentStoreTransactionImpl txn) {
    EntityIterableBase it = source;
    while (it instanceof EntityIterableDecoratorBase && !(it instanceof SortIterable)) {
      it = ((EntityIterableDecoratorBase) it).getDecorated();
    }
    // The ids of the order go into a HashSet once per iterator, so each later contains check takes
    // constant time.
    return (it instanceof SortIterable ? new HashSet<EntityId>(((SortIterable) it).getOrder().toIdList(txn)) : null);
  }

  public EntityIterator getIteratorImpl(PersistentStoreTransaction txn) {
    final Iterator<EntityId> ids = compute((PersistentStoreTransactionImpl) txn).iterator();
    final Set<EntityId> ordered = (callback != null ? getOrderedIds((PersistentStoreTransactionImpl) txn) : null);
    return new EntityIteratorBase(this) {
      private int count;

      protected boolean hasNextImpl() {
        boolean result = ids.hasNext();
        // The end report fires only while count is positive. An empty result, or one whose first
        // entity was unordered (which reports 0), gives no end call, and repeated hasNext calls
        // after the end do not repeat it.
        if (!(result) && callback != null && count > 0) {
          count = -count;
          callback.invoke(count);
        }
        return result;
      }

      protected EntityId nextIdImpl() {
        EntityId id = ids.next();
        if (callback != null && count >= 0) {
          if (ordered == null || ordered.contains(id)) {
            // With ids A and B ordered and C not, the calls are 1, 2, then -2 at C, after which
            // count is -1 and nothing more is reported; if C were ordered too, the calls would be
            // 1, 2, 3 and -3 at the end.
            callback.invoke(++count);
          } else {
            callback.invoke(-count);
            // Below zero the reports end.
            count = -1;
          }
        }
        return id;
      }
    };
  }
}
