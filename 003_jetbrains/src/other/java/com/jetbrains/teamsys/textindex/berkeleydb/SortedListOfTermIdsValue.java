/*
 * Stores a skip list of term ids as one tuple entry: the count, then, for each id in order from
 * the minimum node, its gap from the previous id minus one. Starting the previous id at -1 makes
 * the first gap equal the first id, and the minus one gives consecutive ids a gap of zero.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.core.dataStructures.skiplists.IntSkipList;
import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;

import org.jetbrains.annotations.NotNull;

final class SortedListOfTermIdsValue extends TupleBinding {

    @NotNull
    private final IntSkipList _termIds;

    public SortedListOfTermIdsValue() {
        _termIds = new IntSkipList();
    }

    public SortedListOfTermIdsValue(@NotNull final IntSkipList termIds) {
        _termIds = termIds;
    }

    public Object entryToObject(@NotNull TupleInput ti) {
        final int size = TextIndexBindings.readCompressedInt(ti);
        final IntSkipList list = new IntSkipList();
        int lastId = -1;
        // Example: gaps 2, 0, 4 rebuild the ids 2, 3, 8.
        for (int i = 0; i < size; i++) {
            final int currentId = lastId + TextIndexBindings.readCompressedInt(ti) + 1;
            list.add(currentId);
            lastId = currentId;
        }
        return new SortedListOfTermIdsValue(list);
    }

    public void objectToEntry(@NotNull Object object, @NotNull TupleOutput to) {
        final SortedListOfTermIdsValue listOfTermIdsValue = (SortedListOfTermIdsValue) object;
        final IntSkipList list = listOfTermIdsValue._termIds;
        final int size = list.size();
        // The count is written even when it is zero, so an empty list takes a single byte and
        // decodes to an empty skip list.
        TextIndexBindings.writeCompressedInt(to, size);
        if (size > 0) {
            int lastId = -1;
            IntSkipList.SkipListNode node = list.getMinimumNode();
            while (node != null) {
                final int currentId = node.getKey();
                TextIndexBindings.writeCompressedInt(to, currentId - lastId - 1);
                lastId = currentId;
                node = list.getNext(node);
            }
        }
    }

    @NotNull
    public IntSkipList getTermIdList() {
        return _termIds;
    }
}
