/*
 * Keeps a sorted array of document ids together with pending additions and removals, and merges
 * them into a new array only when getIds is called. An add cancels a pending removal of the same
 * id and a remove cancels a pending addition, so isDirty reports whether any net change waits to
 * be merged.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.core.dataStructures.LongArrayList;
import jetbrains.exodus.core.dataStructures.hash.LongHashSet;

import java.util.Arrays;

final class PostingList {

    private long[] _ids;
    private LongHashSet _added;
    private LongHashSet _removed;

    PostingList(long[] ids) {
        _ids = ids;
    }

    public boolean isDirty() {
        return (_added != null && _added.size() > 0) || (_removed != null && _removed.size() > 0);
    }

    public void add(long id) {
        if (_removed == null || !_removed.remove(id)) {
            if (_added == null) {
                _added = new LongHashSet();
            }
            _added.add(id);
        }
    }

    public void remove(long id) {
        if (_added == null || !_added.remove(id)) {
            if (_removed == null) {
                _removed = new LongHashSet();
            }
            _removed.add(id);
        }
    }

    /**
     * Example: with ids [2, 5], remove(5) then add(3) leave removed {5} and added {3}; the merge
     * copies 2, skips 5, appends 3 and sorts to [2, 3].
     */
    public long[] getIds() {
        if (isDirty()) {
            final LongArrayList arrayList = new LongArrayList(_ids.length + addedCount() - removedCount());
            for (long id : _ids) {
                if (_removed == null || !_removed.contains(id)) {
                    arrayList.add(id);
                }
            }
            if (_added != null) {
                for (Long l : _added) {
                    long id = l;
                    arrayList.add(id);
                }
            }
            _ids = arrayList.getInstantArray();
            // Only the appended ids can break the order, since kept ids stay in their original
            // sequence.
            if (_added != null) {
                Arrays.sort(_ids);
            }
            // Clearing both sets lets later calls return the merged array without further work.
            _added = null;
            _removed = null;
        }
        return _ids;
    }

    public int addedCount() {
        return _added == null ? 0 : _added.size();
    }

    public int removedCount() {
        return _removed == null ? 0 : _removed.size();
    }
}
