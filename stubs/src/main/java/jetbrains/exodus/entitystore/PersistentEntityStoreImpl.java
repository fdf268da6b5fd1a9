// Stand-in for the entity store library: keeps all committed entities in memory and every committed change set in an append-only
// journal (journal.dat) in the database location; the journal is replayed when the store opens.
package jetbrains.exodus.entitystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;
import jetbrains.exodus.database.BlobVault;
import jetbrains.exodus.database.Index;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.exceptions.ExodusException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentEntityStoreImpl implements PersistentEntityStore {
  private static final Log log = LogFactory.getLog(PersistentEntityStoreImpl.class);
  public static final String JOURNAL = "journal.dat";

  private String name = "persistentEntityStore";
  private String location;
  private boolean opened;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private final List<String> typeNames = new ArrayList<String>();
  private final Map<String, Integer> typeIds = new HashMap<String, Integer>();
  /**
   * In this stub all committed entity data lives in these in-memory maps and is rebuilt at open by
   * replaying the journal, whereas Xodus keeps entities in its on-disk log and reads them on
   * demand.
   */
  private final Map<Integer, TreeMap<Long, EntityData>> entities = new HashMap<Integer, TreeMap<Long, EntityData>>();
  private final Map<Integer, AtomicLong> nextLocalIds = new HashMap<Integer, AtomicLong>();
  private final Map<String, Long> sequences = new HashMap<String, Long>();
  // entities kept in memory only (never journaled), by id
  private final Map<PersistentEntityId, EntityData> temporaries = new java.util.concurrent.ConcurrentHashMap<PersistentEntityId, EntityData>();
  private final ThreadLocal<PersistentStoreTransactionImpl> currentTxn = new ThreadLocal<PersistentStoreTransactionImpl>();
  private final ObjectCache<Object, Object> entityIterableCache = new ObjectCache<Object, Object>(1024);
  private final BlobVault blobVault = new BlobVault();
  private RandomAccessFile journal;
  private RandomAccessFile lockFile;
  private volatile Set<Index> uniqueIndexes = new LinkedHashSet<Index>();
  private long transactionCount;
  private final long openedAt = System.currentTimeMillis();

  public PersistentEntityStoreImpl() {
  }

  public PersistentEntityStoreImpl(String location) {
    this.location = location;
    init();
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getLocation() {
    return location;
  }

  /**
   * Opens the store: creates the location if needed and replays the journal.
   */
  public synchronized void init() {
    if (opened) {
      return;
    }
    if (location == null) {
      throw new ExodusException("Database location is not set");
    }
    File dir = new File(location);
    if (!(dir.isDirectory()) && !(dir.mkdirs())) {
      throw new ExodusException("Can't create database location " + dir);
    }
    File file = new File(dir, JOURNAL);
    try {
      lockFile = new RandomAccessFile(new File(dir, "store.lck"), "rw");
      if (lockFile.getChannel().tryLock() == null) {
        lockFile.close();
        lockFile = null;
        throw new ExodusException("Database at " + dir + " is used by another process");
      }
    } catch (IOException e) {
      throw new ExodusException("Can't lock database at " + dir, e);
    } catch (java.nio.channels.OverlappingFileLockException e) {
      throw new ExodusException("Database at " + dir + " is already opened in this process", e);
    }
    long validLength = 0;
    if (file.exists()) {
      validLength = replay(file);
    }
    try {
      journal = new RandomAccessFile(file, "rw");
      if (journal.length() > validLength) {
        log.warn("Dropping incomplete journal tail of " + file);
        journal.setLength(validLength);
      }
      journal.seek(validLength);
    } catch (IOException e) {
      throw new ExodusException("Can't open " + file, e);
    }
    opened = true;
  }

  private long replay(File file) {
    long valid = 0;
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 1 << 16));
      try {
        while (true) {
          int length;
          try {
            length = in.readInt();
          } catch (EOFException e) {
            break;
          }
          byte[] bytes = new byte[length];
          try {
            in.readFully(bytes);
          } catch (EOFException e) {
            break;
          }
          JournalRecord record;
          try {
            record = (JournalRecord) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
          } catch (Exception e) {
            log.error("Corrupted journal record at " + valid + " in " + file, e);
            break;
          }
          apply(record);
          valid += 4 + length;
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new ExodusException("Can't read " + file, e);
    }
    return valid;
  }

  private void apply(JournalRecord record) {
    for (String type : record.newTypes) {
      if (!(typeIds.containsKey(type))) {
        typeIds.put(type, typeNames.size());
        typeNames.add(type);
      }
    }
    for (Integer typeId : record.droppedTypes) {
      entities.remove(typeId);
    }
    sequences.putAll(record.sequences);
    for (Map.Entry<Integer, Long> e : record.nextLocalIds.entrySet()) {
      AtomicLong counter = counter(e.getKey());
      if (counter.get() < e.getValue()) {
        counter.set(e.getValue());
      }
    }
    for (Map.Entry<PersistentEntityId, EntityData> e : record.entities.entrySet()) {
      PersistentEntityId id = e.getKey();
      TreeMap<Long, EntityData> ofType = entities.get(id.getTypeId());
      if (e.getValue() == null) {
        if (ofType != null) {
          ofType.remove(id.getLocalId());
        }
        continue;
      }
      if (ofType == null) {
        ofType = new TreeMap<Long, EntityData>();
        entities.put(id.getTypeId(), ofType);
      }
      EntityData data = e.getValue();
      EntityData previous = ofType.get(id.getLocalId());
      if (previous != null) {
        data.succeed(previous);
      } else {
        data.version = 0;
      }
      ofType.put(id.getLocalId(), data);
      AtomicLong counter = counter(id.getTypeId());
      if (counter.get() <= id.getLocalId()) {
        counter.set(id.getLocalId() + 1);
      }
    }
    for (Map.Entry<PersistentEntityId, EntityDelta> e : record.deltas.entrySet()) {
      PersistentEntityId id = e.getKey();
      TreeMap<Long, EntityData> ofType = entities.get(id.getTypeId());
      EntityData previous = ofType == null ? null : ofType.get(id.getLocalId());
      if (previous != null) {
        EntityData data = e.getValue().applyTo(previous);
        data.succeed(previous);
        ofType.put(id.getLocalId(), data);
      }
    }
  }

  private AtomicLong counter(int typeId) {
    AtomicLong result = nextLocalIds.get(typeId);
    if (result == null) {
      result = new AtomicLong();
      nextLocalIds.put(typeId, result);
    }
    return result;
  }

  /**
   * Writes the change set to the journal, then makes it visible to all readers at once.
   */
  /**
   * Commits a transaction's changes: new and deleted entities as they are, changed ones as their
   * changed fields applied to the latest committed state (skipped if deleted meanwhile).
   */
  void commit(Map<PersistentEntityId, EntityData> changes, Set<PersistentEntityId> created, Map<PersistentEntityId, FieldChanges> fieldChanges) {
    lock.writeLock().lock();
    try {
      JournalRecord record = new JournalRecord();
      for (Map.Entry<PersistentEntityId, EntityData> e : changes.entrySet()) {
        PersistentEntityId id = e.getKey();
        if (temporaries.containsKey(id)) {
          if (e.getValue() == null) {
            temporaries.remove(id);
          } else {
            temporaries.put(id, e.getValue().copy());
          }
          continue;
        }
        if (e.getValue() == null || created.contains(id)) {
          record.entities.put(id, e.getValue());
          continue;
        }
        FieldChanges fields = fieldChanges.get(id);
        if (fields != null && getCommitted(id) != null) {
          record.deltas.put(id, fields.toDelta(e.getValue()));
        }
      }
      commit(record);
    } finally {
      lock.writeLock().unlock();
    }
  }

  void commit(JournalRecord record) {
    lock.writeLock().lock();
    try {
      for (Map.Entry<PersistentEntityId, EntityData> e : record.entities.entrySet()) {
        record.nextLocalIds.put(e.getKey().getTypeId(), nextLocalId(e.getKey().getTypeId()));
      }
      if (record.isEmpty()) {
        return;
      }
      write(record);
      apply(record);
      transactionCount++;
    } finally {
      lock.writeLock().unlock();
    }
    entityIterableCache.clear();
  }

  private void write(JournalRecord record) {
    if (journal == null) {
      throw new ExodusException("Store " + name + " is not opened");
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(record);
      out.close();
      ByteArrayOutputStream frame = new ByteArrayOutputStream(bytes.size() + 4);
      DataOutputStream data = new DataOutputStream(frame);
      data.writeInt(bytes.size());
      bytes.writeTo(data);
      data.flush();
      journal.write(frame.toByteArray());
      journal.getChannel().force(false);
    } catch (IOException e) {
      throw new ExodusException("Can't write journal of " + name, e);
    }
  }

  private long nextLocalId(int typeId) {
    AtomicLong c = nextLocalIds.get(typeId);
    return c == null ? 0 : c.get();
  }

  long allocateLocalId(int typeId) {
    lock.writeLock().lock();
    try {
      return counter(typeId).getAndIncrement();
    } finally {
      lock.writeLock().unlock();
    }
  }

  public int getEntityTypeId(String entityType) {
    return getEntityTypeId(entityType, true);
  }

  public int getEntityTypeId(String entityType, boolean allowCreate) {
    lock.readLock().lock();
    try {
      Integer id = typeIds.get(entityType);
      if (id != null || !(allowCreate)) {
        return id == null ? -1 : id;
      }
    } finally {
      lock.readLock().unlock();
    }
    JournalRecord record = new JournalRecord();
    record.newTypes.add(entityType);
    lock.writeLock().lock();
    try {
      Integer id = typeIds.get(entityType);
      if (id != null) {
        return id;
      }
      write(record);
      apply(record);
      return typeIds.get(entityType);
    } finally {
      lock.writeLock().unlock();
    }
  }

  public String getEntityType(int entityTypeId) {
    lock.readLock().lock();
    try {
      return entityTypeId >= 0 && entityTypeId < typeNames.size() ? typeNames.get(entityTypeId) : null;
    } finally {
      lock.readLock().unlock();
    }
  }

  public List<String> getEntityTypes() {
    lock.readLock().lock();
    try {
      return new ArrayList<String>(typeNames);
    } finally {
      lock.readLock().unlock();
    }
  }

  private final List<String> fieldNames = new ArrayList<String>();
  private final Map<String, Integer> propertyIds = new HashMap<String, Integer>();
  private final Map<String, Integer> linkIds = new HashMap<String, Integer>();

  /**
   * allowCreate is ignored here, so an unknown name always gets a new id, whereas Xodus creates no
   * id when creation is not allowed; properties and links also share one numbering here, while
   * Xodus keeps separate id tables for them.
   */
  private synchronized int nameId(Map<String, Integer> ids, String name, boolean allowCreate) {
    Integer result = ids.get(name);
    if (result == null) {
      // names are known by the values stored under them; an id is only a handle in this process
      result = fieldNames.size();
      fieldNames.add(name);
      ids.put(name, result);
    }
    return result;
  }

  public int getPropertyId(String propertyName, boolean allowCreate) {
    return nameId(propertyIds, propertyName, allowCreate);
  }

  public int getLinkId(String linkName, boolean allowCreate) {
    return nameId(linkIds, linkName, allowCreate);
  }

  public synchronized String getPropertyName(int propertyId) {
    return propertyId >= 0 && propertyId < fieldNames.size() ? fieldNames.get(propertyId) : null;
  }

  public String getLinkName(int linkId) {
    return getPropertyName(linkId);
  }

  /**
   * (name, value) of each property of the entity (or of an earlier version of it).
   */
  public List<Pair<String, Comparable>> getProperties(PersistentStoreTransaction txn, Entity entity) {
    List<Pair<String, Comparable>> result = new ArrayList<Pair<String, Comparable>>();
    for (String name : entity.getPropertyNames()) {
      result.add(new Pair<String, Comparable>(name, entity.getProperty(name)));
    }
    return result;
  }

  /**
   * (name, size) of each blob of the entity.
   */
  public List<Pair<String, Long>> getBlobs(PersistentStoreTransaction txn, Entity entity) {
    List<Pair<String, Long>> result = new ArrayList<Pair<String, Long>>();
    for (String name : entity.getBlobNames()) {
      result.add(new Pair<String, Long>(name, entity.getBlobSize(name)));
    }
    return result;
  }

  /**
   * (link name, target id) of each link of the entity.
   */
  public List<Pair<String, EntityId>> getLinks(PersistentStoreTransaction txn, Entity entity) {
    List<Pair<String, EntityId>> result = new ArrayList<Pair<String, EntityId>>();
    for (String name : entity.getLinkNames()) {
      for (Entity target : entity.getLinks(name)) {
        result.add(new Pair<String, EntityId>(name, target.getId()));
      }
    }
    return result;
  }

  /**
   * Drops every entity of the type (the type name stays known).
   */
  public void deleteEntityType(String entityType) {
    int typeId = getEntityTypeId(entityType, false);
    if (typeId < 0) {
      return;
    }
    JournalRecord record = new JournalRecord();
    record.droppedTypes.add(typeId);
    commit(record);
  }

  /**
   * Always returns the latest committed state, so a transaction in this stub sees other
   * transactions' commits at once, whereas a Xodus transaction reads its own snapshot.
   */
  EntityData getCommitted(EntityId id) {
    lock.readLock().lock();
    try {
      TreeMap<Long, EntityData> ofType = entities.get(id.getTypeId());
      EntityData result = ofType == null ? null : ofType.get(id.getLocalId());
      return result != null ? result : temporaries.get(PersistentStoreTransactionImpl.toPersistentId(id));
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * From now on the entity's data is kept in memory only.
   */
  void markAsTemporary(EntityId id, EntityData data) {
    temporaries.put(PersistentStoreTransactionImpl.toPersistentId(id), data.copy());
  }

  public boolean isTemporary(EntityId id) {
    return temporaries.containsKey(PersistentStoreTransactionImpl.toPersistentId(id));
  }

  List<EntityData> getCommittedOfType(int typeId) {
    lock.readLock().lock();
    try {
      TreeMap<Long, EntityData> ofType = entities.get(typeId);
      return ofType == null ? new ArrayList<EntityData>() : new ArrayList<EntityData>(ofType.values());
    } finally {
      lock.readLock().unlock();
    }
  }

  long getCommittedCount(int typeId) {
    lock.readLock().lock();
    try {
      TreeMap<Long, EntityData> ofType = entities.get(typeId);
      return ofType == null ? 0 : ofType.size();
    } finally {
      lock.readLock().unlock();
    }
  }

  public long getSequenceValue(String sequenceName) {
    lock.readLock().lock();
    try {
      Long value = sequences.get(sequenceName);
      return value == null ? -1 : value;
    } finally {
      lock.readLock().unlock();
    }
  }

  public void setSequenceValue(String sequenceName, long value) {
    JournalRecord record = new JournalRecord();
    record.sequences.put(sequenceName, value);
    lock.writeLock().lock();
    try {
      write(record);
      apply(record);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Adds one to the named counter (starting from -1) and returns the new value.
   */
  public long incSequenceValue(String sequenceName) {
    lock.writeLock().lock();
    try {
      Long value = sequences.get(sequenceName);
      long next = (value == null ? -1 : value) + 1;
      JournalRecord record = new JournalRecord();
      record.sequences.put(sequenceName, next);
      write(record);
      apply(record);
      return next;
    } finally {
      lock.writeLock().unlock();
    }
  }

  public PersistentStoreTransaction beginTransaction() {
    PersistentStoreTransactionImpl txn = new PersistentStoreTransactionImpl(this);
    currentTxn.set(txn);
    return txn;
  }

  public PersistentStoreTransaction getCurrentTransaction() {
    return currentTxn.get();
  }

  public PersistentStoreTransaction getThreadSession() {
    PersistentStoreTransaction txn = currentTxn.get();
    return txn != null ? txn : new PersistentStoreTransactionImpl(this);
  }

  public PersistentStoreTransaction getAndCheckCurrentTransaction() {
    PersistentStoreTransaction txn = currentTxn.get();
    if (txn == null) {
      throw new IllegalStateException("No current transaction in " + Thread.currentThread());
    }
    return txn;
  }

  public void setCurrentTransaction(PersistentStoreTransaction txn) {
    if (txn == null) {
      currentTxn.remove();
    } else {
      currentTxn.set((PersistentStoreTransactionImpl) txn);
    }
  }

  void transactionFinished(PersistentStoreTransactionImpl txn) {
    if (currentTxn.get() == txn) {
      currentTxn.remove();
    }
  }

  /**
   * Makes the entities read outside any transaction (a transient store sets its own kind).
   */
  public interface EntityWrapper {
    Entity wrap(EntityId id);
  }

  private volatile EntityWrapper readEntityWrapper;

  public void setReadEntityWrapper(EntityWrapper readEntityWrapper) {
    this.readEntityWrapper = readEntityWrapper;
  }

  Entity wrapForRead(EntityId id) {
    EntityWrapper wrapper = readEntityWrapper;
    return wrapper != null ? wrapper.wrap(id) : new PersistentEntity(this, PersistentStoreTransactionImpl.toPersistentId(id));
  }

  public Entity getEntity(EntityId id) {
    return wrapForRead(id);
  }

  public Set<Index> getUniqueIndexes() {
    return uniqueIndexes;
  }

  void setUniqueIndexes(Set<Index> uniqueIndexes) {
    this.uniqueIndexes = new LinkedHashSet<Index>(uniqueIndexes);
  }

  public ObjectCache<Object, Object> getEntityIterableCache() {
    return entityIterableCache;
  }

  public BlobVault getBlobVault() {
    return blobVault;
  }

  public MultiThreadDelegatingJobProcessor getAsyncProcessor() {
    return EntityStoreSharedAsyncProcessor.getInstance();
  }

  public long getUsableSpace() {
    return location == null ? 0 : new File(location).getUsableSpace();
  }

  public long getStoreSize() {
    return location == null ? 0 : new File(location, JOURNAL).length();
  }

  public long getBlobsSize() {
    long result = 0;
    lock.readLock().lock();
    try {
      for (TreeMap<Long, EntityData> ofType : entities.values()) {
        for (EntityData data : ofType.values()) {
          for (Object blob : data.blobs.values()) {
            result += blob instanceof byte[] ? ((byte[]) blob).length : ((String) blob).length();
          }
        }
      }
    } finally {
      lock.readLock().unlock();
    }
    return result;
  }

  /**
   * The journal's length now; copying that many bytes gives a consistent copy of the data.
   */
  public long getJournalLength() {
    lock.readLock().lock();
    try {
      return journal == null ? new File(location, JOURNAL).length() : journal.length();
    } catch (IOException e) {
      throw new ExodusException(e);
    } finally {
      lock.readLock().unlock();
    }
  }

  public long getTransactionCount() {
    return transactionCount;
  }

  public double getTransactionsPerSecond() {
    long seconds = Math.max(1, (System.currentTimeMillis() - openedAt) / 1000);
    return (double) transactionCount / seconds;
  }

  public synchronized void close() {
    if (journal != null) {
      try {
        journal.close();
      } catch (IOException e) {
        log.error("Can't close journal of " + name, e);
      }
      journal = null;
    }
    if (lockFile != null) {
      try {
        lockFile.close();
      } catch (IOException e) {
        log.error("Can't unlock " + location, e);
      }
      lockFile = null;
    }
    opened = false;
  }

  public String toString() {
    return name + " at " + location;
  }
}
