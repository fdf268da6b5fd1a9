/*
 * Stores a list of ascending document ids as one tuple entry. A header with its low bit clear
 * holds a single id directly. With the low bit set, it holds the count minus two, followed by each
 * id's gap from the previous one minus one. Lists therefore need at least one id, and ids must be
 * strictly ascending for every gap to be nonnegative.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

final class SortedListOfDocIdsValue extends TupleBinding {

    @NotNull
    private final long[] _docIds;

    public SortedListOfDocIdsValue() {
        _docIds = new long[0];
    }

    public SortedListOfDocIdsValue(@NotNull final long[] docIds) {
        _docIds = docIds;
    }

    public Object entryToObject(@NotNull TupleInput ti) {
        long size = TextIndexBindings.readCompressedLong(ti);
        if ((size & 1) == 0) {
            return new SortedListOfDocIdsValue(new long[] {size >> 1});
        }
        // Example: header 3 is odd, so size is (3 >> 1) + 2 = 3; starting from -1, gaps 3, 3, 0
        // rebuild the ids 3, 7, 8.
        size = (size >> 1) + 2;
        final long[] array = new long[(int) size];
        long lastId = -1;
        for (int i = 0; i < size; i++) {
            final long currentId = lastId + TextIndexBindings.readCompressedLong(ti) + 1;
            array[i] = currentId;
            lastId = currentId;
        }
        return new SortedListOfDocIdsValue(array);
    }

    public void objectToEntry(@NotNull Object object, @NotNull TupleOutput to) {
        final SortedListOfDocIdsValue list = (SortedListOfDocIdsValue) object;
        final long[] array = list._docIds;
        final int size = array.length;
        if (size == 0) {
            throw new RuntimeException("Empty sorted array of doc ids.");
        }
        if (size == 1) {
            // Example: [5] is written as the single value 10, which decodes as even back to 5.
            TextIndexBindings.writeCompressedLong(to, array[0] << 1);
        } else {
            TextIndexBindings.writeCompressedLong(to, ((size - 2) << 1) + 1);            
            long lastId = -1;
            for (int i = 0; i < size; i++) {
                final long currentId = array[i];
                TextIndexBindings.writeCompressedLong(to, currentId - lastId - 1);
                lastId = currentId;
            }
        }
    }

    @NotNull
    public long[] getDocIdList() {
        return _docIds;
    }
}
