/*
 * Keeps a generic set of objects in a two-slot cuckoo table: an entry sits either at the slot
 * HashUtil.indexFor picks for its cached hashCode or at the slot picked for that hash's
 * complement. Added entries are also linked at the top of a doubly linked list, and iteration runs
 * from back (the oldest) toward top. null never enters the table; the holdsNull flag records it
 * and counts it in size. On a collision, addEntry pushes the incoming entry into the occupant's
 * primary slot and carries the occupant on. If a round ends with an entry still unplaced, it
 * rehashes, re-inserting the list from back to top, and retries.
 */
package com.jetbrains.teamsys.core.dataStructures.hash.cuckoo;

import jetbrains.exodus.core.dataStructures.hash.HashUtil;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class LinkedHashSet<E> extends AbstractSet<E> implements Set<E> {

  /**
   * The no-argument constructor builds the keyless node the iterator uses to return null.
   */
  private static class Entry<E> {
    private final E key;
    private final int keyHash;
    private Entry<E> next;
    private Entry<E> previous;

    public Entry() {
      this.key = null;
      this.keyHash = 0;
    }

    public Entry(E key) {
      this.key = key;
      this.keyHash = key.hashCode();
    }
  }

  private Entry<E>[] table;
  private Entry<E> top;
  private Entry<E> back;
  private int capacity;
  private int size;
  private final float loadFactor;
  private int shift;
  private int mask;
  /**
   * This flag is the only record of a null element; it counts toward size.
   */
  private boolean holdsNull;

  public LinkedHashSet() {
    this(0);
  }

  public LinkedHashSet(final int capacity) {
    this(capacity, 1.0f);
  }

  public LinkedHashSet(final int capacity, final float loadFactor) {
    this.loadFactor = loadFactor;
    init(capacity);
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean contains(final Object key) {
    if (key == null) {
      return holdsNull;
    }
    final Entry<E>[] table = this.table;
    final int hash = key.hashCode();
    // The cached hash is compared before equals, in the primary slot and then in the complement
    // slot.
    int index = HashUtil.indexFor(hash, table.length, shift, mask);
    if (table[index] != null)
      if (table[index].keyHash == hash && key.equals(table[index].key)) {
        return true;
      }
    index = HashUtil.indexFor(~hash, table.length, shift, mask);
    return (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key));
  }

  /**
   * Returns false when the key is already present. Returns true when an entry lands in an empty
   * slot, or when the loop ends after the fallback below has linked k. flag false, as used by
   * rehash, places the entry without linking it.
   */
  public boolean addEntry(Entry<E> bubbleE, boolean flag) {
    final Entry<E> k = bubbleE;
    final E key = bubbleE.key;
    boolean placed = false;
    while (!contains(bubbleE.key)) {
      int hash = bubbleE.keyHash;
      for (int i = 0; i < table.length; i++) {
        Entry<E>[] table = this.table;
        int index = HashUtil.indexFor(hash, table.length, shift, mask);
        Entry<E> tmpE = table[index];
        if (tmpE == null) {
          table[index] = bubbleE;
          if (flag) {
            // Whenever this runs, k holds the slot for its own hash, so this links k.
            link(table[HashUtil.indexFor(k.keyHash, table.length, shift, mask)]);
          }
          size++;
          return true;
        }
        index = HashUtil.indexFor(~hash, table.length, shift, mask);
        tmpE = table[index];
        if (tmpE == null) {
          table[index] = bubbleE;
          if (flag) {
            if (bubbleE.key == key) {
              link(bubbleE);
            } else {
              link(table[HashUtil.indexFor(k.keyHash, table.length, shift, mask)]);
            }
          }
          size++;
          return true;
        }
        index = HashUtil.indexFor(hash, table.length, shift, mask);
        tmpE = table[index];
        // The occupant is in its primary slot: the incoming entry takes that slot and the occupant
        // moves on toward its complement. If the occupant is k, the chain has come back to the
        // start and the round ends.
        if (tmpE == table[HashUtil.indexFor(tmpE.keyHash, table.length, shift, mask)]) {
          table[index] = bubbleE;
          bubbleE = tmpE;
          if (bubbleE == k) break; // may not replace
          hash = ~bubbleE.keyHash;
        } else if (tmpE == table[HashUtil.indexFor(~tmpE.keyHash, table.length, shift, mask)]) {
          // The occupant is in its complement slot and would next try its primary slot; while the
          // incoming entry is k, the round stops before any swap.
          if (bubbleE == k) break; // may not replace
          table[index] = bubbleE;
          bubbleE = tmpE;
          hash = bubbleE.keyHash;
        }
      }
      if (flag && bubbleE != k) {
        // The original entry sits in the table but not in the list; link it so the rehash keeps it.
        link(k);
        // Clearing flag stops later placements from linking again, and placed makes the call
        // report success once the carried entry is found after the rehash.
        flag = false;
        placed = true;
      }
      final float load;
      // With the default factor, growth starts above half fill: 9 entries in 16 slots, for
      // example, gives rehash(true).
      if (loadFactor == 1.0f) {
        load = 0.5f;
      } else {
        load = loadFactor;
      }
      if (size > table.length * load) {
        rehash(true);
      } else {
        rehash(false);
      }
    }
    return placed;
  }

  @Override
  public boolean add(final E key) {
    // Adding null only sets the flag, and size grows only on the first add.
    if (key == null) {
      final boolean wasHoldingNull = holdsNull;
      holdsNull = true;
      if (!wasHoldingNull) {
        size++;
      }
      return !wasHoldingNull;
    } else {
      final Entry<E> bubbleE = new Entry<E>(key);
      return addEntry(bubbleE, true);
    }
  }

  @Override
  public boolean remove(final Object key) {
    if (key == null) {
      // Removing null clears the flag, and size shrinks only if null was present.
      final boolean wasHoldingNull = holdsNull;
      holdsNull = false;
      if (wasHoldingNull) {
        size--;
      }
      return wasHoldingNull;
    } else {
      final int hash = key.hashCode();
      int index = HashUtil.indexFor(hash, table.length, shift, mask);
      if (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key)) {
        // The entry is unlinked before its slot is cleared so iteration skips it.
        unlink(table[index]);
        table[index] = null;
        size--;
        return true;
      }
      index = HashUtil.indexFor(~hash, table.length, shift, mask);
      if (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key)) {
        unlink(table[index]);
        table[index] = null;
        size--;
        return true;
      }
      return false;
    }
  }

  @Override
  public Iterator<E> iterator() {
    // Yields null first if present, then the entries from oldest to newest.
    return new LinkedHashIterator<E>() {
      @Override
      public E next() {
        return nextEntry().key;
      }
    };
  }

  private void allocateTable(final int length) {
    // Creates a raw array with an unchecked assignment, then derives shift and mask from its
    // length; mask keeps the low shift bits.
    table = new Entry[length];
    shift = HashUtil.shift(table.length);
    mask = (1 << shift) - 1;
  }

  private void init(final int capacity) {
    final int c;
    if (capacity < 4) {
      c = 4;
    } else {
      c = capacity;
    }
    // Capacities below 4 are raised to 4, so the default constructor requests (int)(4 / 1.0f) = 4
    // slots.
    allocateTable(HashUtil.adjustTableLength((int) (c / loadFactor)));
    back = null;
    top = null;
    this.capacity = c;
    this.size = 0;
    this.holdsNull = false;
  }

  private void unlink(final Entry<E> e) {
    final Entry<E> prev = e.previous;
    final Entry<E> next = e.next;
    if (prev != null) {
      prev.next = next;
    } else {
      top = next;
    }
    if (next != null) {
      next.previous = prev;
    } else {
      back = prev;
    }
  }

  private void link(final Entry<E> e) {
    final Entry<E> top = this.top;
    e.next = top;
    if (top != null) {
      top.previous = e;
    } else {
      back = e;
    }
    this.top = e;
  }

  private void rehash(final boolean flag) {
    final int capacity;
    if (flag) {
      capacity = HashUtil.nextCapacity(this.capacity);
    } else {
      capacity = HashUtil.nextPrimeCapacity(this.capacity);
    }
    this.capacity = capacity;
    // size is reset only when a new table is built, because only then does the loop re-add and
    // recount every listed entry.
    if (capacity != table.length) {
      size = 0;
      if (flag) {
        allocateTable(HashUtil.adjustTableLength((int) (capacity / loadFactor)));
      } else {
        allocateTable((int) (capacity / loadFactor));
      }
      // Walking from oldest to newest with flag false keeps the list order intact.
      for (Entry<E> e = back; e != null; e = e.previous) {
        addEntry(e, false);
      }
    }
  }

  private abstract class LinkedHashIterator<T> implements Iterator<T> {
    private Entry<E> e;
    private Entry<E> last;

    private LinkedHashIterator() {
      // If the set holds null, the iterator starts at a fresh keyless node whose previous leads
      // into the real list, so null is returned first.
      final Entry<E> back = LinkedHashSet.this.back;
      if (LinkedHashSet.this.holdsNull) {
        e = new Entry<E>();
        e.previous = back;
      } else {
        e = back;
      }
    }

    public boolean hasNext() {
      return e != null;
    }

    public void remove() {
      if (last == null) {
        throw new IllegalStateException();
      }
      // For the null node last.key is null, so this clears holdsNull.
      LinkedHashSet.this.remove(last.key);
      last = null;
    }

    protected Entry<E> nextEntry() {
      final Entry<E> result = (last = e);
      e = result.previous;
      return result;
    }
  }
}
