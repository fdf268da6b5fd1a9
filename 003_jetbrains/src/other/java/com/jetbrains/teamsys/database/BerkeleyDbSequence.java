/*
 * Keeps one named long counter in memory, loaded from a record whose key is the sequence name and
 * whose value is a compressed long. set and increment change only the in-memory value and mark it
 * dirty. flush writes the value under the caller's transaction and clears the flag. The methods
 * that read or change the value are synchronized on the instance.
 */
package com.jetbrains.teamsys.database;

import jetbrains.exodus.database.impl.Bindings;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

public class BerkeleyDbSequence implements Sequence {

  private final Database _db;
  private final DatabaseEntry _idKeyEntry;
  private DatabaseEntry _idValueEntry;
  private long _lastSavedId;
  private boolean _isDirty;

  /**
   * Reads without a transaction. A missing record yields -1, so the first increment returns 0.
   */
  public BerkeleyDbSequence(@NotNull Database db, @NotNull DatabaseEntry idKeyEntry) throws DatabaseException {
    _db = db;
    _idKeyEntry = idKeyEntry;
    _idValueEntry = new DatabaseEntry();
    final OperationStatus operationStatus = BerkeleyDbEntityStore.get(_db, null, _idKeyEntry, _idValueEntry, null);
    // 'operationStatus' can be OperationStatus.SUCCESS or OperationStatus.NOTFOUND
    // in the latter case 'get()' method has no sense
    if (operationStatus == OperationStatus.SUCCESS) {
      _lastSavedId = Bindings.entryToCompressedLong(_idValueEntry);
    }
    else {
      _lastSavedId = -1L;
    }
    _isDirty = false;
  }

  /**
   * Builds from a key and value already read, such as a cursor row, and keeps both entries.
   */
  public BerkeleyDbSequence(@NotNull Database db, @NotNull DatabaseEntry idKeyEntry, @NotNull DatabaseEntry idValueEntry) throws DatabaseException {
    _db = db;
    _idKeyEntry = idKeyEntry;
    _idValueEntry = idValueEntry;
    _lastSavedId = Bindings.entryToCompressedLong(_idValueEntry);
    _isDirty = false;
  }

  public String getName() {
    try {
      // UTF-8 is a charset every Java platform must support, so the fallback binding is not
      // expected to run.
      return new String(_idKeyEntry.getData(), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      return StringBinding.entryToString(_idKeyEntry);
    }
  }

  public synchronized long get() {
    return _lastSavedId;
  }

  public synchronized void set(long id) {
    _isDirty = true;
    _lastSavedId = id;
  }

  public synchronized long increment() {
    _isDirty = true;
    return ++_lastSavedId;
  }

  public synchronized void flush(@NotNull Transaction txn) throws DatabaseException {
    // The flag is cleared only after put returns, so a failed write leaves the value dirty for the
    // next flush.
    if (_isDirty) {
      _idValueEntry = Bindings.compressedLongToEntry(_lastSavedId);
      _db.put(txn, _idKeyEntry, _idValueEntry);
      _isDirty = false;
    }
  }
}
