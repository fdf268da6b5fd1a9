/*
 * Static helpers that turn entity ids, term id lists, document id lists and phrase keys into
 * Berkeley DB entries and back. They also supply the variable-length int and long coding used by
 * the list values. Each helper goes through one shared binding instance whose own held value is
 * never read; the value to write is passed as the object argument.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.core.dataStructures.skiplists.IntSkipList;
import jetbrains.exodus.entitystore.EntityId;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.DatabaseEntry;

import org.jetbrains.annotations.NotNull;

final class TextIndexBindings {

    private static final EntityIdKey _entityIdKeyBinding = new EntityIdKey();
    private static final SortedListOfTermIdsValue _termIdListBinding = new SortedListOfTermIdsValue();
    private static final SortedListOfDocIdsValue _docIdListBinding = new SortedListOfDocIdsValue();
    private static final PhraseKey _phraseBinding = new PhraseKey();

    private TextIndexBindings() {
    }

    public static EntityId entryToEntityId(@NotNull DatabaseEntry entry) {
        return ((EntityIdKey) _entityIdKeyBinding.entryToObject(entry)).getEntityId();
    }

    public static DatabaseEntry entityIdToEntry(@NotNull EntityId id) {
        final DatabaseEntry res = new DatabaseEntry();
        _entityIdKeyBinding.objectToEntry(new EntityIdKey(id), res);
        return res;
    }

    public static IntSkipList entryToTermIdList(@NotNull DatabaseEntry entry) {
        return ((SortedListOfTermIdsValue) _termIdListBinding.entryToObject(entry)).getTermIdList();
    }

    public static DatabaseEntry termIdListToEntry(@NotNull IntSkipList termIds) {
        final DatabaseEntry res = new DatabaseEntry();
        _termIdListBinding.objectToEntry(new SortedListOfTermIdsValue(termIds), res);
        return res;
    }

    public static PostingList entryToDocIdList(@NotNull DatabaseEntry entry) {
        // The decoded array is wrapped in a PostingList with no pending changes.
        return new PostingList(((SortedListOfDocIdsValue) _docIdListBinding.entryToObject(entry)).getDocIdList());
    }

    public static DatabaseEntry docIdListToEntry(@NotNull PostingList docIdList) {
        final DatabaseEntry res = new DatabaseEntry();
        // getIds first merges any pending additions and removals, so the stored list is the
        // current one.
        _docIdListBinding.objectToEntry(new SortedListOfDocIdsValue(docIdList.getIds()), res);
        return res;
    }

    public static PhraseKey entryPhraseKey(@NotNull final DatabaseEntry entry) {
        return (PhraseKey) _phraseBinding.entryToObject(entry);
    }

    public static DatabaseEntry phraseToEntry(@NotNull final PhraseKey phraseKey) {
        final DatabaseEntry res = new DatabaseEntry();
        _phraseBinding.objectToEntry(phraseKey, res);
        return res;
    }

    /**
     * Reads seven bits per byte, lowest group first; a byte with the high bit set ends the value.
     * Example: the bytes 0x2C then 0x82 give 44 + (2 << 7) = 300.
     */
    public static int readCompressedInt(@NotNull final TupleInput ti) {
        int result = 0;
        int shift = 0;
        int nextByte;
        do {
            nextByte = ti.readUnsignedByte();
            result += (nextByte & 0x7F) << shift;
            shift += 7;
        } while ((nextByte & 0x80) == 0);
        return result;
    }

    /**
     * Writes seven bits per byte, lowest group first, and sets the high bit on the last byte.
     * Example: 300 becomes 0x2C then 0x82, and zero becomes the single byte 0x80.
     */
    public static void writeCompressedInt(@NotNull final TupleOutput to, int i) {
        do {
            int nextByte = i & 0x7F;
            i >>= 7;
            if (i == 0) {
                nextByte += 0x80;
            }
            to.writeUnsignedByte(nextByte);
        }
        while (i > 0);
    }

    public static long readCompressedLong(@NotNull final TupleInput ti) {
        long result = 0;
        int shift = 0;
        int nextByte;
        do {
            nextByte = ti.readUnsignedByte();
            // The cast to long keeps shifts of 32 or more from wrapping, as int shifts would.
            result += ((long)(nextByte & 0x7F)) << shift;
            shift += 7;
        } while ((nextByte & 0x80) == 0);
        return result;
    }

    public static void writeCompressedLong(@NotNull final TupleOutput to, long l) {
        do {
            int nextByte = (int)(l & 0x7F);
            l >>= 7;
            if (l == 0) {
                nextByte += 0x80;
            }
            to.writeUnsignedByte(nextByte);
        }
        while (l > 0);
    }
}
