/*
 * Iterates the document ids of one posting list. The list is loaded through the manager from the
 * given table on the first nextDocId call, and the array is then walked with a cursor.
 */
package com.jetbrains.teamsys.textindex.berkeleydb;

import jetbrains.exodus.database.impl.SingleColumnTable;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.hits.HitsIterable;
import com.sleepycat.je.DatabaseException;

import org.jetbrains.annotations.NotNull;

final class PostingListIterable extends HitsIterable {

    private final SingleColumnTable _postingLists;
    private final int _id;
    private long[] _postingList;
    private int _index;

    public PostingListIterable(@NotNull TextIndexManagerBase manager, @NotNull final SingleColumnTable postingLists, final int id) {
        super(manager);
        _postingLists = postingLists;
        _id = id;
        _postingList = null;
        _index = -1;
    }

    public long nextDocId() {
        try {
            if (_postingList == null) {
                final BerkeleyDbTextIndexManager manager = (BerkeleyDbTextIndexManager) getManager();
                _postingList = manager.getPostingList(_postingLists, null, null, _id).getIds();
            }
            // The cursor starts at -1 and is pre-incremented; once it is past the end, every call
            // returns -1.
            return ++_index >= _postingList.length ? -1 : _postingList[_index];
        }
        catch (DatabaseException e) {
            // The checked DatabaseException is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @NotNull
    @Override
    protected HitsIterable getClone() {
        // The clone starts unloaded with its cursor at -1, so it reads the list afresh from the
        // start.
        return new PostingListIterable(getManager(), _postingLists, _id);
    }

    @Override
    protected void dispose() {
    }
}
