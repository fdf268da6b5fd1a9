/*
 * Maps keys to values using a two-slot cuckoo table: an entry sits either at the slot
 * HashUtil.indexFor picks for its cached hashCode or at the slot picked for that hash's
 * complement, and lookups compare the hash before calling equals. Entries are also chained in a
 * doubly linked list kept in access order. put links new entries at the top, and both getEntry and
 * putEntry on an existing key move the entry to the top, so back holds the least recently used
 * entry. After each placement the removeEldestEntry hook is asked about back. Iteration runs from
 * top along next.
 */
package com.jetbrains.teamsys.core.dataStructures.hash.cuckoo;

import jetbrains.exodus.core.dataStructures.hash.AbstractHashMap;
import jetbrains.exodus.core.dataStructures.hash.HashUtil;

import java.util.Map;

public class LinkedHashMap<K, V> extends AbstractHashMap<K, V> implements Map<K, V> {

  /**
   * The constructor calls key.hashCode(), so a null key throws NullPointerException; the hash is
   * stored once and reused by every probe.
   */
  public static class Entry<K, V> implements Map.Entry<K, V> {
    private final K key;
    private final int keyHash;
    private V value;
    private Entry<K, V> next;
    private Entry<K, V> previous;

    public Entry(K key, V value) {
      this.key = key;
      this.keyHash = key.hashCode();
      this.value = value;
    }

    public int getHash() {
      return keyHash;
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }

    /**
     * Returns the value that was replaced.
     */
    public V setValue(V value) {
      V result = this.value;
      this.value = value;
      return result;
    }
  }

  private Entry<K, V>[] table;
  /**
   * top is the most recently used or added entry and back the least; next points from top toward
   * back.
   */
  protected Entry<K, V> top;
  protected Entry<K, V> back;
  protected int capacity;
  private final float loadFactor;
  protected int shift;
  protected int mask;

  public LinkedHashMap() {
    this(0);
  }

  public LinkedHashMap(final int capacity) {
    this(capacity, 1.0f);
  }

  public LinkedHashMap(final int capacity, final float loadFactor) {
    this.loadFactor = loadFactor;
    init(capacity);
  }

  /**
   * Prints one token per slot, the key or null, each preceded by a space, to standard output with
   * no trailing newline.
   */
  public void printTable() {
    for (int i = 0; i < table.length; i++) {
      if (table[i] != null)
        System.out.print(" " + table[i].key);
      else
        System.out.print(" null");
    }
  }

  /**
   * If the key is already mapped, the stored entry takes bubbleKV's value, moves to the top, and
   * the old value is returned. For a new key the method returns null once the entry is placed.
   * bubble and k keep the starting entry while bubbleKV may become a displaced occupant. flag
   * false, as used by rehash, skips linking, but the eviction check below still runs.
   */
  public V putEntry(Entry<K, V> bubbleKV, boolean flag) {
    V value = bubbleKV.getValue();
    Entry<K, V> bubble = bubbleKV;
    Entry<K, V> k = bubbleKV;
    while (true) {
      if (containsKey(bubbleKV.key)) {
        // getEntry already moved the match to the top, so moveToTop here leaves it there.
        Entry<K, V> e = (Entry<K, V>) getEntry(bubbleKV.key);
        moveToTop(e);
        return e.setValue(value);
      }
      else {
        int hash = bubbleKV.keyHash;
        Entry<K, V>[] arr = table;
        int len = arr.length;
        for (int i = 0; i < len; i++) {
          Entry<K, V> aTable = arr[i];
          Entry<K, V>[] table = this.table;
          int index = HashUtil.indexFor((int) hash, table.length, shift, mask);
          Entry<K, V> tmpE = table[index];
          if (tmpE == null) {
            table[index] = bubbleKV;
            size++;
            if (flag) {
              // Whenever this runs, the starting entry holds the slot for its own hash, so that
              // entry is the one linked.
              link(table[HashUtil.indexFor(bubble.keyHash, table.length, shift, mask)]);
            }
            // The least recently used entry is offered to the hook after every placement; the
            // default answer, false, removes nothing.
            if (removeEldestEntry(back)) {
              remove(back.key);
            }
            return null;
          }
          index = HashUtil.indexFor((int) (~hash), (int)table.length, shift, mask);
          tmpE = table[index];
          if (tmpE == null) {
            table[index] = bubbleKV;
            size++;

            if (flag) {
              // This is an identity check: the starting entry is linked directly if it is the one
              // placed; otherwise the entry in its primary slot is linked.
              if (bubbleKV == bubble) {
                link(bubbleKV);
              } else {
                link(table[HashUtil.indexFor(bubble.keyHash, table.length, shift, mask)]);
              }
            }
            if (removeEldestEntry(back)) {
              remove(back.key);
            }
            return null;
          }
          index = HashUtil.indexFor(hash, table.length, shift, mask);
          tmpE = table[index];
          // The occupant is in its primary slot, so if displaced it would next try its complement;
          // while the incoming entry is still k, the round stops and a rehash follows.
          if (tmpE == table[HashUtil.indexFor(tmpE.keyHash, table.length, shift, mask)]) {
            // may replace
            if (bubbleKV == k) break; // may not replace
            table[index] = bubbleKV;
            bubbleKV = tmpE;
            hash = (int) (~bubbleKV.keyHash);
          } else if (tmpE == table[HashUtil.indexFor(~tmpE.keyHash, table.length, shift, mask)]) {
            if (bubbleKV == k) break; // may not replace
            table[index] = bubbleKV;
            bubbleKV = tmpE;
            hash = (int) bubbleKV.keyHash;
          }
        }
        final float load;
        // With the default factor the cutoff is half the table: for example, a size of 9 in 16
        // slots gives rehash(true).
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
    }
  }

  /**
   * Returns the live array, not a copy.
   */
  protected Entry<K, V>[] getTable() {
    return table;
  }


  @Override
  public V put(final K key, final V value) {
    final Entry<K, V> bubbleKV = new Entry<K, V>(key, value);
    return putEntry(bubbleKV, true);
  }

  @Override
  public V remove(final Object key) {
    final Entry<K, V>[] table = this.table;
    // A null key throws NullPointerException here.
    final int hash = key.hashCode();
    int index = HashUtil.indexFor(hash, table.length, shift, mask);
    // The cheap hash comparison runs before equals; a match is unlinked from the list before its
    // slot is cleared, and its value is returned.
    if (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key)) {
      final Entry<K, V> e = table[index];
      unlink(table[index]);
      table[index] = null;
      size--;
      return e.value;
    }
    index = HashUtil.indexFor(~hash, table.length, shift, mask);
    if (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key)) {
      final Entry<K, V> e = table[index];
      unlink(table[index]);
      table[index] = null;
      size--;
      return e.value;
    }
    return null;
  }

  /**
   * Subclasses can return true to evict the least recently used entry after an insertion.
   */
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return false;
  }

  @Override
  protected Map.Entry<K, V> getEntry(final Object key) {
    final Entry<K, V>[] table = this.table;
    final int hash = key.hashCode();
    int index = HashUtil.indexFor(hash, table.length, shift, mask);
    if (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key)) {
      moveToTop(table[index]);
      return table[index];
    }
    index = HashUtil.indexFor((int)(~hash), table.length, shift, mask);
    if (table[index] != null && table[index].keyHash == hash && key.equals(table[index].key)) {
      moveToTop(table[index]);
      return table[index];
    }
    return null;
  }

  @Override
  protected void init(final int capacity) {
    int c;
    if (capacity < 4) {
      c = 4;
    } else {
      c = capacity;
    }
    // Capacities below 4 are raised to 4, so the default constructor asks
    // HashUtil.adjustTableLength for (int)(4 / 1.0f) = 4 slots.
    allocateTable(HashUtil.adjustTableLength((int) (c / loadFactor)));
    back = null;
    top = null;
    this.capacity = c;
    this.size = 0;
  }

  @Override
  protected AbstractHashMap<K, V>.HashMapIterator hashIterator() {
    return new HashIterator();
  }

  protected void allocateTable(final int length) {
    // Creates a raw array with an unchecked assignment to the generic type, then derives shift and
    // mask from its length.
    table = new Entry[length];
    shift = HashUtil.shift(table.length);
    mask = (1 << shift) - 1;
  }

  /**
   * This assumes every entry other than top has a non-null previous, so prev is dereferenced
   * without a check; if e was back, back moves to prev.
   */
  protected void moveToTop(final Entry<K, V> e) {
    final Entry<K, V> top = this.top;
    if (top != e) {
      final Entry<K, V> prev = e.previous;
      final Entry<K, V> next = e.next;
      prev.next = next;
      if (next != null) {
        next.previous = prev;
      } else {
        back = prev;
      }
      top.previous = e;
      e.next = top;
      e.previous = null;
      this.top = e;
    }
  }

  /**
   * On an empty list, e becomes both top and back.
   */
  protected void link(final Entry<K, V> e) {
    final Entry<K, V> top = this.top;
    e.next = top;
    if (top != null) {
      top.previous = e;
    } else {
      back = e;
    }
    this.top = e;
  }

  /**
   * e's own next and previous are left unchanged.
   */
  protected void unlink(final Entry<K, V> e) {
    final Entry<K, V> prev = e.previous;
    final Entry<K, V> next = e.next;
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

  /**
   * flag true uses HashUtil.nextCapacity and an adjusted length; false uses nextPrimeCapacity and
   * capacity / loadFactor unadjusted.
   */
  private void rehash(final boolean flag) {
    final int capacity;
    if (flag) {
      capacity = HashUtil.nextCapacity(this.capacity);
    } else {
      capacity = HashUtil.nextPrimeCapacity(this.capacity);
    }
    this.capacity = capacity;
    size = 0;
    if (capacity != table.length) {
      if (flag) {
        allocateTable(HashUtil.adjustTableLength((int) (capacity / loadFactor)));
      } else {
        allocateTable((int) (capacity / loadFactor));
      }
      // Re-inserts entries from least to most recently used with flag false, so no entry is linked
      // a second time.
      for (Entry<K, V> e = back; e != null; e = e.previous) {
        putEntry(e, false);
      }
    }
  }

  /**
   * Returns entries from most to least recently used; remove deletes the last returned key through
   * the map's own remove.
   */
  private final class HashIterator extends AbstractHashMap<K, V>.HashMapIterator {
    private Entry<K, V> e;
    private Entry<K, V> last;

    private HashIterator() {
      this.e = LinkedHashMap.this.top;
    }

    @Override
    public boolean hasNext() {
      return e != null;
    }

    @Override
    public void remove() {
      if (last == null) {
        throw new IllegalStateException();
      }
      LinkedHashMap.this.remove(last.key);
      last = null;
    }

    @Override
    protected Entry<K, V> nextEntry() {
      Entry<K, V> result = last = e;
      e = result.next;
      return result;
    }
  }
}
