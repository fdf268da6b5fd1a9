/*
 * Opens a Berkeley DB JE environment in a directory, with a "sequences" database of named long
 * counters, and records one open transaction per thread. The constructor settles the directory,
 * which may mean moving a legacy sibling folder into place, then opens the environment and then
 * the sequence database. Transactions started through beginTransaction are stored against the
 * calling thread. Before committing, commitTransaction writes every cached sequence into that
 * thread's transaction; commit and abort then drop the thread's entry. close shuts the sequence
 * database before syncing and closing the environment.
 */
package com.jetbrains.teamsys.database;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.database.impl.Bindings;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BerkeleyDbLightweightStore {

  @NonNls private static final String LEGACY_DIRECTORY = "_teamsysdata";

  @NonNls private static final String SEQUENCE_DB = "sequences";

  /**
   * All four configs create the database on open, are transactional and write immediately (no
   * deferred write). They differ only in sorted duplicates and key prefixing.
   */
  @NotNull
  public static final DatabaseConfig DBCONFIG_WITH_DUPLICATES = new DatabaseConfig();

  static {
    DBCONFIG_WITH_DUPLICATES.setAllowCreate(true);
    DBCONFIG_WITH_DUPLICATES.setReadOnly(false);
    DBCONFIG_WITH_DUPLICATES.setTransactional(true);
    DBCONFIG_WITH_DUPLICATES.setDeferredWrite(false);
    DBCONFIG_WITH_DUPLICATES.setSortedDuplicates(true);
  }

  @NotNull
  public static final DatabaseConfig DBCONFIG_WITHOUT_DUPLICATES = new DatabaseConfig();

  static {
    DBCONFIG_WITHOUT_DUPLICATES.setAllowCreate(true);
    DBCONFIG_WITHOUT_DUPLICATES.setReadOnly(false);
    DBCONFIG_WITHOUT_DUPLICATES.setTransactional(true);
    DBCONFIG_WITHOUT_DUPLICATES.setDeferredWrite(false);
    DBCONFIG_WITHOUT_DUPLICATES.setSortedDuplicates(false);
  }

  /**
   * Same as the duplicates config, plus key prefixing.
   */
  @NotNull
  public static final DatabaseConfig DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING = new DatabaseConfig();

  static {
    DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING.setAllowCreate(true);
    DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING.setReadOnly(false);
    DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING.setTransactional(true);
    DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING.setDeferredWrite(false);
    DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING.setSortedDuplicates(true);
    DBCONFIG_WITH_DUPLICATES_WITH_PREFIXING.setKeyPrefixing(true);
  }

  @NotNull
  public static final DatabaseConfig DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING = new DatabaseConfig();

  static {
    DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING.setAllowCreate(true);
    DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING.setReadOnly(false);
    DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING.setTransactional(true);
    DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING.setDeferredWrite(false);
    DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING.setSortedDuplicates(false);
    DBCONFIG_WITHOUT_DUPLICATES_WITH_PREFIXING.setKeyPrefixing(true);
  }

  @NotNull
  private final String _name;
  @NotNull
  private final String _location;
  @NotNull
  private final BerkeleyDbStoreConfig _storeConfig;
  @NotNull
  private final Environment _environment;
  @NotNull
  private final Database _sequenceDb;
  /**
   * The cache of sequences by name is a plain HashMap, so every access synchronizes on the map
   * itself.
   */
  @NotNull
  private final Map<String, BerkeleyDbSequence> _allSequences;
  /**
   * Holds the transaction each thread began most recently. It is concurrent because threads add
   * and remove their own entries at the same time.
   */
  private final Map<Thread, Transaction> _threadTxns;

  public BerkeleyDbLightweightStore(@NotNull BerkeleyDbStoreConfig storeConfig, @NotNull String name, @NotNull String location)
    throws DatabaseException {

    _name = name;
    _location = location;
    _storeConfig = storeConfig;

    File directory = new File(location);
    File parent = directory.getParentFile();
    boolean need2Rename = false;
    // Migration is tried only when the target is missing and is not itself named like the legacy
    // folder. For example, if "/data/store" is missing and "/data/_teamsysdata" exists, the legacy
    // folder is used and later renamed to "/data/store".
    if (!directory.exists() && !directory.getName().equals(LEGACY_DIRECTORY)) {
      // maybe we should migrate from 'legacy' folder
      File oldDirectory = new File(parent, LEGACY_DIRECTORY);
      if (oldDirectory.exists()) {
        directory = oldDirectory;
        need2Rename = true;
      }
    }
    // At this point directory is either the existing legacy folder or the target. A missing target
    // is created with mkdirs, and an existing path that is a plain file is rejected.
    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        throw new RuntimeException("PersistentEntityStore: failed to create '" + directory.getAbsolutePath() + "'");
      }
    }
    else if (!directory.isDirectory()) {
      throw new IllegalArgumentException("PersistentEntityStore: '" + directory.getAbsolutePath() + "' is not a valid path");
    }
    // The rename happens before the environment opens, so JE only ever sees the final location.
    if (need2Rename) {
      File renameTo = new File(location);
      if (!directory.renameTo(renameTo)) {
        throw new RuntimeException(
          "PersistentEntityStore: failed to rename '" + directory.getAbsolutePath() + "' to '" + location + "'");
      }
      directory = renameTo;
    }
    _environment = new Environment(directory, storeConfig.getEnvironmentConfig());
    // The sequence database can only be opened after the environment exists; openDatabase runs its
    // own committed transaction.
    _sequenceDb = openDatabase(SEQUENCE_DB, DBCONFIG_WITHOUT_DUPLICATES);
    _allSequences = new HashMap<>();
    _threadTxns = new ConcurrentHashMap<>();
  }

  public void close() {
    try {
      // JE needs open databases closed before the environment closes. sync pushes logged writes to
      // disk, and any DatabaseException is rethrown unchecked.
      _sequenceDb.close();
      _environment.sync();
      _environment.close();
    }
    catch (DatabaseException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  public String getName() {
    return _name;
  }

  @NotNull
  public String getLocation() {
    return _location;
  }

  public CursorConfig getCursorConfig() {
    return CursorConfig.DEFAULT;
  }

  @NotNull
  TransactionConfig getTransactionConfig() {
    return _storeConfig.getTransactionConfig();
  }

  @NotNull
  public Environment getEnvironment() {
    return _environment;
  }

  @NotNull
  public Transaction beginTransaction() throws DatabaseException {
    return beginTransaction(getTransactionConfig());
  }

  @NotNull
  public Transaction beginTransaction(TransactionConfig config) throws DatabaseException {
    // A null config falls back to the store's transaction config. The new transaction replaces any
    // earlier entry for this thread without aborting it.
    final Transaction txn = _environment.beginTransaction(null, config == null ? getTransactionConfig() : config);
    _threadTxns.put(Thread.currentThread(), txn);
    return txn;
  }

  @Nullable
  public Transaction getThreadTransaction() throws DatabaseException {
    return _threadTxns.get(Thread.currentThread());
  }

  public void commitTransaction(@NotNull final Transaction txn) throws Exception {
    // Sequences are written first so their values commit together with the transaction.
    // flushSequences uses the thread's registered transaction, not the argument, and throws
    // IllegalStateException if there is none. If commit throws, the thread entry stays in place.
    flushSequences();
    txn.commit();
    removeThreadTransaction();
  }

  public void abortTransaction(@NotNull final Transaction txn) throws DatabaseException {
    // If abort throws, the thread entry is not removed. Cached sequences keep their in-memory
    // values after an abort.
    txn.abort();
    removeThreadTransaction();
  }

  public void removeThreadTransaction() {
    _threadTxns.remove(Thread.currentThread());
  }

  @NotNull
  public Transaction getAndCheckCurrentTransaction() throws DatabaseException {
    Transaction txn = getThreadTransaction();
    if (txn == null) {
      throw new IllegalStateException("No transaction started in current thread.");
    }
    return txn;
  }

  @NotNull
  public BerkeleyDbSequence getSequence(@NotNull final String sequenceName) throws DatabaseException, UnsupportedEncodingException {
    // Lookup and creation share one lock, so two threads asking for the same name get the same
    // instance. A new instance loads its stored value with no transaction.
    synchronized (_allSequences) {
      BerkeleyDbSequence result = _allSequences.get(sequenceName);
      if (result == null) {
        result = new BerkeleyDbSequence(_sequenceDb, Bindings.sequenceNameToEntry(sequenceName));
        _allSequences.put(sequenceName, result);
      }
      return result;
    }
  }

  public void clearSequence(@NotNull final String sequenceName) throws Exception {
    synchronized (_allSequences) {
      // Removing the name from the cache first makes a later getSequence reload it from the
      // database. The delete runs in the thread's transaction and fails with IllegalStateException
      // if there is none.
      _allSequences.remove(sequenceName);
      _sequenceDb.delete(getAndCheckCurrentTransaction(), Bindings.sequenceNameToEntry(sequenceName));
    }
  }

  @NotNull
  public List<BerkeleyDbSequence> getAllSequences() throws DatabaseException {
    final List<BerkeleyDbSequence> result = new ArrayList<>();
    final BerkeleyDbCursor cursor = BerkeleyDbCursor.open(_sequenceDb, getThreadTransaction(), null);
    try {
      DatabaseEntry key = new DatabaseEntry();
      DatabaseEntry value = new DatabaseEntry();
      OperationStatus status = cursor.getFirst(key, value, null);
      while (status == OperationStatus.SUCCESS) {
        result.add(new BerkeleyDbSequence(_sequenceDb, key, value));
        // Each sequence keeps the entries it was given, so fresh entries are needed for every
        // record.
        key = new DatabaseEntry();
        value = new DatabaseEntry();
        status = cursor.getNext(key, value, null);
      }
      return result;
    }
    finally {
      cursor.close();
    }
  }

  void flushSequences() throws Exception {
    final List<BerkeleyDbSequence> sequences;
    synchronized (_allSequences) {
      // Values are copied under the lock so flushing, which writes to the database, runs without
      // holding the map lock.
      sequences = new ArrayList<>(_allSequences.values());
    }
    final Transaction txn = getAndCheckCurrentTransaction();
    for (BerkeleyDbSequence sequence : sequences) {
      sequence.flush(txn);
    }
  }

  public Database openDatabase(@NotNull final String name, @NotNull final DatabaseConfig dbConfig) throws DatabaseException {
    // Uses a short transaction of its own with default settings, independent of any thread
    // transaction.
    final Transaction txn = _environment.beginTransaction(null, null);
    final Database result = _environment.openDatabase(txn, name, dbConfig);
    txn.commit();
    return result;
  }
}
