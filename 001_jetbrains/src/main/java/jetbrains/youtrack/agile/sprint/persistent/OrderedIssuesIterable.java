/*
 * Holds issue containers in board order. Ids from a stored manual order come first, in that order,
 * and every other added item follows sorted by local id. The constructor reserves a slot per
 * manual id, add either fills that slot or puts the item in an id-sorted set, and the iterator
 * reads the slots, then the set. The static move method builds a new serialized manual order after
 * one issue is placed behind another.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.agile.sprint.dto.IEntityContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderedIssuesIterable<T extends IEntityContainer> implements Iterable<T> {

  private int size;
  /**
   * Maps manual id to item in sortOrder order; it is created only if sortOrder has at least one
   * id, and values stay null until add supplies the matching item.
   */
  private LinkedHashMap<Long, T> myManuallySortedItems;
  /**
   * Items whose id is not in the manual order, created on the first such add; equal ids compare as
   * equal, so a second item with the same id is not stored.
   */
  private SortedSet<T> mySortedByIdItems;
  private boolean myHasMore;

  public OrderedIssuesIterable(@NotNull final Iterable<Long> sortOrder) {
    for (Long id : Sequence.fromIterable(sortOrder)) {
      if (getManuallySortedItems() == null) {
        setManuallySortedItems(new LinkedHashMap<Long, T>());
      }
      getManuallySortedItems().put(id, null);
    }
  }

  public void add(T item) {
    long issueLocalId = item.getEntityLocalId();
    if (getManuallySortedItems() != null && (getManuallySortedItems().containsKey(issueLocalId))) {
      getManuallySortedItems().put(issueLocalId, item);
    } else {
      if (getSortedByIdItems() == null) {
        setSortedByIdItems(new TreeSet<T>(IssueByIdComparator.COMPARATOR));
      }
      getSortedByIdItems().add(item);
    }
    size++;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size <= 0;
  }

  @Override
  public Iterator<T> iterator() {
    return (new Iterator() {

      private Iterator<T> manuallySortedItemsIterator = (getManuallySortedItems() == null ? null : getManuallySortedItems().values().iterator());
      private Iterator<T> sortedByUpdatedItemsIterator = (getSortedByIdItems() == null ? null : getSortedByIdItems().iterator());
      private T item;

      @Override
      public boolean hasNext() {
        // next only returns the item this method found, so callers must call hasNext once before
        // each next, as a for-each loop does; unfilled manual slots are skipped.
        item = null;
        if (manuallySortedItemsIterator != null) {
          while (manuallySortedItemsIterator.hasNext() && (item == null)) {
            item = manuallySortedItemsIterator.next();
          }
          if (item == null) {
            manuallySortedItemsIterator = null;
          }
        }
        if (item == null && (sortedByUpdatedItemsIterator != null) && sortedByUpdatedItemsIterator.hasNext()) {
          item = sortedByUpdatedItemsIterator.next();
        }

        return item != null;
      }

      @Override
      public T next() {
        return item;
      }


      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    });
  }

  public LinkedHashMap<Long, T> getManuallySortedItems() {
    return myManuallySortedItems;
  }

  private void setManuallySortedItems(LinkedHashMap<Long, T> value) {
    myManuallySortedItems = value;
  }

  public SortedSet<T> getSortedByIdItems() {
    return mySortedByIdItems;
  }

  private void setSortedByIdItems(SortedSet<T> value) {
    mySortedByIdItems = value;
  }

  public boolean getHasMore() {
    return myHasMore;
  }

  private void setHasMore(boolean value) {
    myHasMore = value;
  }

  public static InputStream move(long issueLocalId,
                                 @Nullable Long prevIssueId,
                                 @NotNull final Iterable<Long> existingOrder,
                                 @NotNull final Iterable<Long> sortedById) {
    // -1 marks "no previous issue" and matches the starting value of _prevIssueLocalId, so a null
    // prevIssueId places the moved issue first.
    final long prevSwimlaneId = prevIssueId == null ? -1 : prevIssueId;
    prevIssueId = prevIssueId == null ? -1 : prevIssueId;
    LinkedHashSet<Long> issueIds = new LinkedHashSet<Long>();
    // Ids currently present; each is removed as the stored order writes it, so the leftovers are
    // present ids missing from that order, in sortedById order.
    for (Long entityId : Sequence.fromIterable(sortedById)) {
      issueIds.add(entityId);
    }

    ByteArrayOutputStream newWorldOrder = new ByteArrayOutputStream();
    byte[] buf = new byte[9];
    try {
      long _prevIssueLocalId = -1;
      boolean saved = false;
      for (Long id : Sequence.fromIterable(existingOrder)) {
        // remove runs before the id comparison, so the moved issue also leaves the set and is
        // never written at its old place, and ids no longer present are skipped. Example: order
        // [5,3,8], present [3,5,8,9], moving 9 after 3 writes 5,3,9,8.
        if (issueIds.remove(id) && issueLocalId != id) {
          if (_prevIssueLocalId == prevSwimlaneId) {
            EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf);
            saved = true;
          }
          EntityIdsSerializer.serializeId(id, newWorldOrder, buf);
          _prevIssueLocalId = id;
        }
      }
      if (!saved) {
        // The previous issue was not reached in the stored order: continue with the leftover ids
        // and stop right after inserting the moved issue, so leftovers past that point are not
        // written.
        for (final Long id : issueIds) {
          if (issueLocalId != id) {
            if (_prevIssueLocalId == prevIssueId) {
              EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf);
              saved = true;
              break;
            }
            EntityIdsSerializer.serializeId(id, newWorldOrder, buf);
            _prevIssueLocalId = id;
          }
        }
      }

      // The previous issue was never reached, for example when moving 9 after 8 with order
      // [5,3,8]: the moved issue is appended, giving 5,3,8,9.
      if (!saved) {
        EntityIdsSerializer.serializeId(issueLocalId, newWorldOrder, buf);
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    return new ByteArrayInputStream(newWorldOrder.toByteArray());
  }

}
