/*
 * Stores primitive int keys in a cuckoo-style table where each key may sit in only one of two
 * slots: the one HashUtil.indexFor picks for the key, or the one it picks for the key's bitwise
 * complement. Because of that, lookups and removals probe at most two slots. Every placed Entry is
 * also pushed onto a doubly linked list with the newest at top and the oldest at back, and
 * iteration walks from back toward top. When addEntry cannot place a key in either slot it calls
 * rehash and retries. When the capacity changes, rehash allocates a new array and re-inserts the
 * listed entries without touching the list.
 */
package com.jetbrains.teamsys.core.dataStructures.hash.cuckoo;

import jetbrains.exodus.core.dataStructures.hash.HashUtil;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class IntLinkedHashSet extends AbstractSet<Integer> implements Set<Integer> {

    /**
     * One node serves both as a table cell and as a list node: next points toward older entries
     * (back) and previous toward newer ones (top).
     */
    private static class Entry {
        private final int key;
        private Entry next;
        private Entry previous;
        
        public Entry(int key) {
            this.key = key;
        }
    }

    /**
     * A non-null slot holds an entry whose key maps there through either its own value or its
     * complement; the array length determines shift and mask.
     */
    private Entry[] table;
    private Entry top;
    private Entry back;
    /**
     * Never below 4, because init raises smaller requests; the table length is derived from
     * capacity / loadFactor.
     */
    protected int capacity;
    private int size;
    /**
     * Divides capacity to size the table, and addEntry special-cases the default 1.0 to grow at
     * half fill.
     */
    private final float loadFactor;
    private int shift;
    private int mask;

    public IntLinkedHashSet() {
        this(0);
    }
    
    public IntLinkedHashSet(final int capacity) {
       this(capacity, 1.0f);
    }
    
    public IntLinkedHashSet(final int capacity, final float loadFactor) {
        this.loadFactor = loadFactor;
        init(capacity);
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Only the two candidate slots are probed, so every insert path must keep a key in one of
     * them.
     */
    public boolean contains(final int key) {
        final Entry[] table = this.table;
        int index = HashUtil.indexFor(key, table.length, shift, mask);
        if (table[index] != null)
            if (table[index].key == key) {
                return true;
            }
        index = HashUtil.indexFor(~key, table.length, shift, mask);
        return (table[index] != null && table[index].key == key);
    }

    @Override
    public boolean contains(final Object key) {
        // Unboxing throws NullPointerException for null and ClassCastException for a non-Integer.
        return contains((int)(Integer) key);
    }

    /**
     * Returns false if the key is already present; otherwise the new entry is linked at the top
     * once it is placed.
     */
    public boolean add(final int key) {
        final Entry bubbleK = new Entry(key);
        return addEntry(bubbleK, true);
    }
        /**
         * k remembers the entry that started the call, while bubbleE is the entry currently being
         * placed. flag false, as used by rehash, places the entry without relinking it, because it
         * is already in the list. The outer loop ends with false as soon as contains finds the
         * key.
         */
        public boolean addEntry(Entry bubbleE, boolean flag) {
        Entry k = bubbleE;
        final int key = bubbleE.key;
        while (!contains(bubbleE.key)) {
            int hash = bubbleE.key;
            // This caps one round at table.length attempts before the code falls through to a
            // rehash.
            for (int i = 0; i < table.length; i++) {
                Entry[] table = this.table;
                int index = HashUtil.indexFor(hash, table.length, shift, mask);
                Entry tmpE = table[index];
                if (tmpE == null) {
                    table[index] = bubbleE;
                    if (flag) {
                        // Whenever this runs, k holds the slot for its own key, so this links k.
                        link(table[HashUtil.indexFor(k.key, table.length, shift, mask)]);
                    }
                    size++;
                    return true;
                }
                index = HashUtil.indexFor(~hash, table.length, shift, mask);
                tmpE = table[index];
                if (tmpE == null) {
                    table[index] = bubbleE;
                    if (flag) {
                        // This compares key values: if the placed entry carries the starting key,
                        // it is linked directly; otherwise the entry in k's primary slot is
                        // linked.
                        if (bubbleE.key == key) {
                            link(bubbleE);
                        } else {
                            link(table[HashUtil.indexFor(k.key, table.length, shift, mask)]);
                        }
                    }
                    size++;
                    return true;
                }
                index = HashUtil.indexFor(hash, table.length, shift, mask);
                tmpE = table[index];
                // The occupant is in its own primary slot, so a displaced occupant would next try
                // its complement; while the incoming entry is still k, the round stops instead and
                // a rehash follows.
                if (tmpE == table[HashUtil.indexFor(tmpE.key, table.length, shift, mask)]) {
                    // may replace
                    if (bubbleE == k) break; // may not replace
                    table[index] = bubbleE;
                    bubbleE = tmpE;
                    hash = ~bubbleE.key;
                } else if (tmpE == table[HashUtil.indexFor(~tmpE.key, table.length, shift, mask)]) {
                    if (bubbleE == k) break; // may not replace
                    table[index] = bubbleE;
                    bubbleE = tmpE;
                    hash = bubbleE.key;
                }
            }
            final float load;
            // For example, with a table length of 16 and the default factor, a size of 9 exceeds
            // 8, so rehash(true) is chosen; otherwise rehash(false) is.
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
        return false;
    }

    @Override
    public boolean remove(final Object key) {
        return remove((int) (Integer) key);
    }

    public boolean remove(final int key) {
        int index = HashUtil.indexFor(key, table.length, shift, mask);
        if (table[index] != null && table[index].key == key) {
            // The entry is unlinked before its slot is cleared so iteration no longer reaches it.
            unlink(table[index]);
            table[index] = null;
            size--;
            return true;
        }
        index = HashUtil.indexFor(~key, table.length, shift, mask);
        if (table[index] != null && table[index].key == key) {
            unlink(table[index]);
            table[index] = null;
            size--;
            return true;
        }
        return false;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new LinkedHashIterator<Integer>() {
            @Override
            public Integer next() {
                return nextEntry().key;
            }
        };
    }

    private void allocateTable(final int length) {
        table = new Entry[length];
        shift = HashUtil.shift(table.length);
        // The mask keeps the low shift bits; a shift of 4, for example, gives 15.
        mask = (1 << shift) - 1;
    }

    private void init(final int capacity) {
        final int c;
        if (capacity < 4) {
            c = 4;
        } else {
            c = capacity;
        }
        // new IntLinkedHashSet() gives c = 4, so (int)(4 / 1.0f) = 4 is passed to
        // HashUtil.adjustTableLength.
        allocateTable(HashUtil.adjustTableLength((int) (c / loadFactor)));
        back = null;
        top = null;
        this.capacity = c;
        this.size = 0;
    }

    /**
     * Also moves top or back when e sits at either end; e keeps its own links.
     */
    private void unlink(final Entry e) {
        final Entry prev = e.previous;
        final Entry next = e.next;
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
     * The first entry linked into an empty list also becomes back.
     */
    private void link(final Entry e) {
        final Entry top = this.top;
        e.next = top;
        if (top != null) {
            top.previous = e;
        } else {
            back = e;
        }
        this.top = e;
    }

    /**
     * flag true uses HashUtil.nextCapacity with an adjusted length; false uses nextPrimeCapacity
     * and capacity / loadFactor as is.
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
            // The walk runs from oldest to newest with flag false, so the list order survives
            // while slots and size are rebuilt.
            for (Entry e = back; e != null; e = e.previous) {
                addEntry(e, false);
            }
        }
    }

    private abstract class LinkedHashIterator<T> implements Iterator<T> {
        private Entry e;
        private Entry last;

        private LinkedHashIterator() {
            e = back;
        }

        public boolean hasNext() {
            return e != null;
        }

        public void remove() {
            // Thrown when next has not been called, or when remove was already called for this
            // entry.
            if (last == null) {
                throw new IllegalStateException();
            }
            IntLinkedHashSet.this.remove(last.key);
            last = null;
        }

        protected Entry nextEntry() {
            final Entry result = (last = e);
            e = result.previous;
            return result;
        }
    }
}
