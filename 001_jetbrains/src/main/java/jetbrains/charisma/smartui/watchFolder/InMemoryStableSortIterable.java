/*
 * Returns entities in the order of a property-value index while keeping source order among
 * entities with equal values, a stable sort done in memory. getRightOrder numbers the source
 * entities, and the StableSortIterator walks the index, drops ids that have no number, collects
 * each run of equal values in a priority queue ordered by source position and drains it before
 * reading further. Source entities the index never yielded come last in source order, then one
 * null if the source held any. Each iterator() call reads the source again.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.PropertyValueIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

import org.jetbrains.annotations.NotNull;

public class InMemoryStableSortIterable implements Iterable<Entity> {

  private final PersistentEntityStore persistentStore;
  private final TransientEntityStore transientStore;
  @NotNull
  private final EntityIterableBase propIndex;
  private final _FunctionTypes._void_P1_E0<? super Integer> callback;
  private final Iterable<Entity> source;
  private final int sourceTypeId;

  public InMemoryStableSortIterable(PersistentEntityStore persistentStore, TransientEntityStore transientStore, @NotNull EntityIterableBase propIndex, Iterable<Entity> source, int sourceTypeId, _FunctionTypes._void_P1_E0<? super Integer> callback) {
    this.persistentStore = persistentStore;
    this.transientStore = transientStore;
    this.propIndex = propIndex;
    this.source = source;
    this.sourceTypeId = sourceTypeId;
    this.callback = callback;
  }

  public Iterable<Entity> getSource() {
    return source;
  }

  public Iterator<Entity> iterator() {
    return new InMemoryStableSortIterable.StableSortIterator((PropertyValueIterator) propIndex.iterator(), transientStore.getThreadSession());
  }

  /**
   * Positions start at 1 and count only null entries and entities of sourceTypeId; other types get
   * no number. For [a, x, b] with x of another type, a is 1 and b is 2. All nulls share one key,
   * which keeps the last null's position.
   */
  @NotNull
  private Map<EntityId, Integer> getRightOrder() {
    Map<EntityId, Integer> result = new HashMap();
    int position = 0;
    Iterator<Entity> sorted = source.iterator();
    while (sorted.hasNext()) {
      Entity entity = sorted.next();
      if (EntityOperations.equals(entity, null)) {
        position++;
        result.put(null, position);
      } else {
        EntityId entityId = entity.getId();
        if (sourceTypeId == entityId.getTypeId()) {
          position++;
          result.put(entityId, position);
        }
      }
    }
    return result;
  }

  private final class StableSortIterator implements Iterator<Entity> {

    @NotNull
    private final PropertyValueIterator propertyValueIterator;
    private final PriorityQueue<EntityId> sameValueQueue;
    private final Map<EntityId, Integer> rightOrder;
    private final TransientStoreSession session;
    private EntityId nextId;
    private Comparable lastValue;
    private EntityId lastEntityId;
    private boolean hasNextValid;
    private boolean hasNext;
    private int count;

    private StableSortIterator(PropertyValueIterator propertyValueIterator, TransientStoreSession session) {
      this.propertyValueIterator = propertyValueIterator;
      this.session = session;
      // The comparator reads the rightOrder field at compare time, so setting that field after the
      // queue is built is harmless; positions are positive, so the subtraction cannot overflow.
      this.sameValueQueue = new PriorityQueue<EntityId>(4, new Comparator<EntityId>() {
        @Override
        public int compare(EntityId o1, EntityId o2) {
          return rightOrder.get(o1) - rightOrder.get(o2);
        }
      });
      this.rightOrder = getRightOrder();
      this.nextId = null;
      this.lastValue = null;
      this.lastEntityId = null;
    }

    public boolean hasNext() {
      if (!hasNextValid) {
        hasNext = hasNextImpl();
        hasNextValid = true;
      }
      return hasNext;
    }

    public Entity next() {
      // After exhaustion this returns null instead of throwing, and a null source entry or an id
      // the store cannot resolve also gives null; found entities are wrapped in the thread
      // session.
      final EntityId resultId = hasNext() ? nextId : null;
      hasNextValid = false;
      callbackIfNeeded();
      if (resultId == null) {
        return null;
      }
      Entity resultEntity = persistentStore.getEntity(resultId);
      if (EntityOperations.equals(resultEntity, null)) {
        return null;
      }
      return resultId == null ? null : session.newEntity(resultEntity);
    }

    protected boolean hasNextImpl() {
      final PriorityQueue<EntityId> sameValueQueue = this.sameValueQueue;
      final Map<EntityId, Integer> rightOrder = this.rightOrder;
      // iterate while next same-values sublist exhausted
      if (sameValueQueue.isEmpty()) {
        // The local copy keeps the stashed value as the comparison point for the new run while the
        // field is cleared; the field is set again only if this pass stops at a different value.
        Comparable lastValue = this.lastValue;
        if (lastValue != null) {
          // reset sub-list
          sameValueQueue.offer(lastEntityId);
          this.lastValue = null;
          lastEntityId = null;
        }
        while (propertyValueIterator.hasNext()) {
          final EntityId nextId = propertyValueIterator.nextId();
          if (rightOrder.containsKey(nextId)) {
            // filter out irrelevant entity ids
            final Comparable currentValue = propertyValueIterator.currentValue();
            // A null value never ends a run: its id joins the current one. For index values 3, 3,
            // null, 5 the first three ids form one run and the id with 5 is stashed.
            if (currentValue != null && lastValue != null && lastValue.compareTo(currentValue) != 0) {
              this.lastValue = currentValue;
              this.lastEntityId = nextId;
              break;
            } else {
              if (currentValue != null) {
                lastValue = currentValue;
              }
              sameValueQueue.offer(nextId);
            }
          }
        }
      }
      while (true) {
        if (!sameValueQueue.isEmpty()) {
          final EntityId id = sameValueQueue.poll();
          this.nextId = id;
          rightOrder.remove(id);
          return true;
        }
        // A break always leaves the queue non-empty, so the index is exhausted here; the remaining
        // source ids are queued and drained one per call, then the null key yields one null.
        if (rightOrder.size() == (rightOrder.containsKey(null) ? 1 : 0)) {
          if (rightOrder.containsKey(null)) {
            rightOrder.remove(null);
            this.nextId = null;
            return true;
          }
          return false;
        }
        // insert all remaining entities
        for (EntityId eid : rightOrder.keySet()) {
          if (eid != null) {
            sameValueQueue.offer(eid);
          }
        }
      }
    }

    /**
     * Passes the running count of next calls while a different value is still stashed; once none
     * is, the count becomes 1 minus itself and further calls stop. Counts 1, 2, then 3 turn into
     * -2. On a first call this gives 0, which still passes the test.
     */
    private void callbackIfNeeded() {
      if (callback != null && count >= 0) {
        ++count;
        if (lastValue == null) {
          // no pending value left: negate the count
          count = -count + 1;
        }
        callback.invoke(count);
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
