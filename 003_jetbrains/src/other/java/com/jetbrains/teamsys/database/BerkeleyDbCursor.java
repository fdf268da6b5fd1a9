/*
 * Wraps a Berkeley DB JE cursor so that each read, positioning call and count is retried when it
 * throws DatabaseException. After each failure, BerkeleyDbEntityStore.checkLockRetry gets the
 * attempt number and the exception, and another attempt follows only if it returns normally.
 * Writes, deletion and close pass straight through to the cursor. Wrappers are created only by
 * open, which opens a cursor on the given database with the given transaction and configuration.
 */
package com.jetbrains.teamsys.database;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class BerkeleyDbCursor {

    private static final Log log = LogFactory.getLog(BerkeleyDbCursor.class);

    private final Cursor cursor;

    private BerkeleyDbCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public OperationStatus getNext(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        // i counts failed attempts, so checkLockRetry receives 1 on the first failure, 2 on the
        // second, and so on. The loop ends only by returning the cursor's result or by an
        // exception escaping checkLockRetry, so the retry limit and any delay are decided entirely
        // there.
        int i = 0;
        while (true) {
            try {
                return cursor.getNext(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getNext");
            }
        }
    }

    /**
     * Same retry pattern as getNext; the string passed to checkLockRetry names the operation that
     * failed.
     */
    public OperationStatus getNextDup(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getNextDup(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getNextDup");
            }
        }
    }

    public OperationStatus getNextNoDup(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getNextNoDup(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getNextNoDup");
            }
        }
    }

    /**
     * Positions at the smallest key greater than or equal to the given key, retrying in the same
     * way.
     */
    public OperationStatus getSearchKeyRange(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getSearchKeyRange(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getSearchKeyRange");
            }
        }
    }

    public OperationStatus getFirst(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getFirst(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getFirst");
            }
        }
    }

    public OperationStatus getSearchBothRange(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getSearchBothRange(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getSearchBothRange");
            }
        }
    }

    public OperationStatus getSearchBoth(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getSearchBoth(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getSearchBoth");
            }
        }
    }

    public OperationStatus getSearchKey(DatabaseEntry key, DatabaseEntry data, LockMode lockMode) {
        int i = 0;
        while (true) {
            try {
                return cursor.getSearchKey(key, data, lockMode);
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "getSearchKey");
            }
        }
    }

    /**
     * Counting the duplicates at the current position is retried in the same way as the reads.
     */
    public long count() {
        int i = 0;
        while (true) {
            try {
                return cursor.count();
            } catch (DatabaseException exc) {
                BerkeleyDbEntityStore.checkLockRetry(++i, exc, "count");
            }
        }
    }

    /**
     * put, delete and close make a single call with no retry, so any failure reaches the caller
     * unchanged.
     */
    public void put(DatabaseEntry key, DatabaseEntry data) {
        cursor.put(key, data);
    }

    public OperationStatus delete() {
        return cursor.delete();
    }

    public void close() {
        cursor.close();
    }

    @NotNull
    public static BerkeleyDbCursor open(@NotNull Database database, Transaction txn, CursorConfig cursorConfig) {
        return new BerkeleyDbCursor(database.openCursor(txn, cursorConfig));
    }
}
