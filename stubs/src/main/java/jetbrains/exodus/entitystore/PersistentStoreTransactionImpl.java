// Stand-in for the entity store library: a transaction over the persistent store. It sees the committed state plus its own
// changes (kept as changed copies of entity data) and writes them all at once on commit.
package jetbrains.exodus.entitystore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.exceptions.ExodusException;

public class PersistentStoreTransactionImpl implements PersistentStoreTransaction {
  private final PersistentEntityStoreImpl store;
  // null value: deleted in this transaction
  private final LinkedHashMap<PersistentEntityId, EntityData> changes = new LinkedHashMap<PersistentEntityId, EntityData>();
  private final Set<PersistentEntityId> created = new HashSet<PersistentEntityId>();
  private final Map<PersistentEntityId, FieldChanges> fieldChanges = new HashMap<PersistentEntityId, FieldChanges>();
  private QueryCancellingPolicy queryCancellingPolicy;
  private boolean finished;

  public PersistentStoreTransactionImpl(PersistentEntityStoreImpl store) {
    this.store = store;
  }

  public PersistentEntityStoreImpl getStore() {
    return store;
  }

  public boolean isIdempotent() {
    return changes.isEmpty();
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Makes the entity object callers see for an id (overridden by transient sessions).
   */
  public Entity wrap(EntityId id) {
    return store.wrapForRead(id);
  }

  public static PersistentEntityId toPersistentId(EntityId id) {
    return id instanceof PersistentEntityId ? (PersistentEntityId) id : new PersistentEntityId(id);
  }

  // ---- reading and writing entity data

  public EntityData read(EntityId id) {
    if (id == null) {
      return null;
    }
    PersistentEntityId pid = toPersistentId(id);
    if (changes.containsKey(pid)) {
      return changes.get(pid);
    }
    return store.getCommitted(pid);
  }

  public boolean exists(EntityId id) {
    return read(id) != null;
  }

  public EntityData write(EntityId id) {
    PersistentEntityId pid = toPersistentId(id);
    EntityData data = changes.get(pid);
    if (data != null) {
      return data;
    }
    if (changes.containsKey(pid)) {
      throw new EntityStoreException("Entity " + pid + " was removed");
    }
    EntityData committed = store.getCommitted(pid);
    if (committed == null) {
      throw new EntityStoreException("Entity " + pid + " not found");
    }
    data = committed.copy();
    changes.put(pid, data);
    return data;
  }

  private FieldChanges fields(EntityId id) {
    PersistentEntityId pid = toPersistentId(id);
    FieldChanges result = fieldChanges.get(pid);
    if (result == null) {
      result = new FieldChanges();
      fieldChanges.put(pid, result);
    }
    return result;
  }

  /**
   * Keeps an entity created here in memory only; its later changes are never journaled.
   */
  public void markAsTemporary(EntityId id) {
    if (!(isCreatedHere(id))) {
      throw new EntityStoreException("Persistent entity " + id + " can't be marked as temporary");
    }
    store.markAsTemporary(id, read(id));
  }

  public boolean isCreatedHere(EntityId id) {
    return created.contains(toPersistentId(id));
  }

  public boolean hasChanges() {
    return !(changes.isEmpty());
  }

  public String getEntityType(EntityId id) {
    return store.getEntityType(id.getTypeId());
  }

  public boolean setProperty(EntityId id, String name, Comparable value) {
    if (value == null) {
      return deleteProperty(id, name);
    }
    EntityData data = read(id);
    if (data != null && value.equals(data.properties.get(name))) {
      return false;
    }
    write(id).properties.put(name, value);
    fields(id).properties.add(name);
    return true;
  }

  public boolean deleteProperty(EntityId id, String name) {
    EntityData data = read(id);
    if (data == null || !(data.properties.containsKey(name))) {
      return false;
    }
    write(id).properties.remove(name);
    fields(id).properties.add(name);
    return true;
  }

  public void setBlob(EntityId id, String name, Object value) {
    write(id).blobs.put(name, value);
    fields(id).blobs.add(name);
  }

  public boolean deleteBlob(EntityId id, String name) {
    EntityData data = read(id);
    if (data == null || !(data.blobs.containsKey(name))) {
      return false;
    }
    write(id).blobs.remove(name);
    fields(id).blobs.add(name);
    return true;
  }

  public static byte[] readAll(InputStream stream) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = stream.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      stream.close();
      return out.toByteArray();
    } catch (IOException e) {
      throw new ExodusException(e);
    }
  }

  public static byte[] readAll(File file) {
    try {
      return readAll(new FileInputStream(file));
    } catch (IOException e) {
      throw new ExodusException(e);
    }
  }

  public static String blobToString(Object blob) {
    if (blob == null || blob instanceof String) {
      return (String) blob;
    }
    try {
      return new String((byte[]) blob, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new ExodusException(e);
    }
  }

  public static byte[] blobToBytes(Object blob) {
    if (blob == null || blob instanceof byte[]) {
      return (byte[]) blob;
    }
    try {
      return ((String) blob).getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new ExodusException(e);
    }
  }

  public boolean addLink(EntityId id, String name, EntityId target) {
    EntityData data = read(id);
    LinkedHashSet<EntityId> set = data == null ? null : data.links.get(name);
    if (set != null && set.contains(target)) {
      return false;
    }
    data = write(id);
    set = data.links.get(name);
    if (set == null) {
      set = new LinkedHashSet<EntityId>();
      data.links.put(name, set);
    }
    fields(id).linkAdded(name, toPersistentId(target));
    return set.add(toPersistentId(target));
  }

  public boolean setLink(EntityId id, String name, EntityId target) {
    EntityData data = read(id);
    LinkedHashSet<EntityId> set = data == null ? null : data.links.get(name);
    if (set != null && set.size() == 1 && set.contains(target)) {
      return false;
    }
    data = write(id);
    set = new LinkedHashSet<EntityId>();
    set.add(toPersistentId(target));
    data.links.put(name, set);
    fields(id).linksCleared(name);
    fields(id).linkAdded(name, toPersistentId(target));
    return true;
  }

  public boolean deleteLink(EntityId id, String name, EntityId target) {
    EntityData data = read(id);
    LinkedHashSet<EntityId> set = data == null ? null : data.links.get(name);
    if (set == null || !(set.contains(target))) {
      return false;
    }
    write(id).links.get(name).remove(target);
    fields(id).linkRemoved(name, toPersistentId(target));
    return true;
  }

  public boolean deleteLinks(EntityId id, String name) {
    EntityData data = read(id);
    LinkedHashSet<EntityId> set = data == null ? null : data.links.get(name);
    if (set == null || set.isEmpty()) {
      return false;
    }
    write(id).links.remove(name);
    fields(id).linksCleared(name);
    return true;
  }

  /**
   * Targets of the link that still exist.
   */
  public List<EntityId> getLinkTargets(EntityId id, String name) {
    EntityData data = read(id);
    List<EntityId> result = new ArrayList<EntityId>();
    if (data == null) {
      return result;
    }
    LinkedHashSet<EntityId> set = data.links.get(name);
    if (set != null) {
      for (EntityId target : set) {
        if (exists(target)) {
          result.add(target);
        }
      }
    }
    return result;
  }

  public EntityId createEntity(String entityType) {
    int typeId = store.getEntityTypeId(entityType);
    PersistentEntityId id = new PersistentEntityId(typeId, store.allocateLocalId(typeId));
    changes.put(id, new EntityData(id));
    created.add(id);
    return id;
  }

  public boolean deleteEntity(EntityId id) {
    PersistentEntityId pid = toPersistentId(id);
    if (read(pid) == null) {
      return false;
    }
    if (created.remove(pid)) {
      changes.remove(pid);
    } else {
      changes.put(pid, null);
    }
    return true;
  }

  /**
   * Current data of all entities of the type, in id order (new ones last).
   */
  public List<EntityData> dataOfType(String entityType) {
    int typeId = store.getEntityTypeId(entityType, false);
    List<EntityData> result = new ArrayList<EntityData>();
    if (typeId < 0) {
      return result;
    }
    Map<PersistentEntityId, EntityData> own = new HashMap<PersistentEntityId, EntityData>();
    for (Map.Entry<PersistentEntityId, EntityData> e : changes.entrySet()) {
      if (e.getKey().getTypeId() == typeId) {
        own.put(e.getKey(), e.getValue());
      }
    }
    for (EntityData data : store.getCommittedOfType(typeId)) {
      if (own.containsKey(data.id)) {
        EntityData changed = own.remove(data.id);
        if (changed != null) {
          result.add(changed);
        }
      } else {
        result.add(data);
      }
    }
    for (Map.Entry<PersistentEntityId, EntityData> e : changes.entrySet()) {
      if (e.getValue() != null && own.containsKey(e.getKey())) {
        result.add(e.getValue());
      }
    }
    checkCancelled();
    return result;
  }

  private void checkCancelled() {
    if (queryCancellingPolicy != null && queryCancellingPolicy.needToCancel()) {
      queryCancellingPolicy.doCancel();
    }
  }

  private static List<EntityId> idsOfData(List<EntityData> data) {
    List<EntityId> result = new ArrayList<EntityId>(data.size());
    for (EntityData d : data) {
      result.add(d.id);
    }
    return result;
  }

  /**
   * Orders values of possibly different classes: numbers by value, equal classes naturally,
   * others by class name.
   */
  public static int compareValues(Comparable a, Comparable b) {
    if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
      if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      }
      long x = ((Number) a).longValue();
      long y = ((Number) b).longValue();
      return x < y ? -1 : (x == y ? 0 : 1);
    }
    if (a.getClass() != b.getClass() && !(a.getClass().isInstance(b)) && !(b.getClass().isInstance(a))) {
      return a.getClass().getName().compareTo(b.getClass().getName());
    }
    return a.compareTo(b);
  }

  // ---- StoreTransaction

  public void updateUniqueKeyIndices(Set<jetbrains.exodus.database.Index> indices) {
    // The indices are only recorded, and this stub makes no uniqueness check on flush, unlike
    // Xodus, which fails the flush on a duplicate unique key.
    store.setUniqueIndexes(indices);
  }

  public boolean commit() {
    flush();
    finished = true;
    store.transactionFinished(this);
    return true;
  }

  /**
   * Always returns true in this stub, whereas in Xodus flush returns false when it conflicts with
   * a concurrent commit.
   */
  public boolean flush() {
    if (changes.isEmpty()) {
      return true;
    }
    store.commit(changes, created, fieldChanges);
    changes.clear();
    created.clear();
    fieldChanges.clear();
    return true;
  }

  public void abort() {
    revert();
    finished = true;
    store.transactionFinished(this);
  }

  /**
   * Only discards this transaction's own changes, because reads here already see the latest
   * commits; in Xodus, revert also moves the transaction to the latest snapshot.
   */
  public void revert() {
    changes.clear();
    created.clear();
    fieldChanges.clear();
  }

  public Entity newEntity(String entityType) {
    return wrap(createEntity(entityType));
  }

  public void saveEntity(Entity entity) {
  }

  public Entity getEntity(EntityId id) {
    if (read(id) == null) {
      // callers (the text index, migrations) catch a removed entity by this type
      throw new EntityRemovedInDatabaseException(null);
    }
    return wrap(id);
  }

  public List<String> getEntityTypes() {
    return store.getEntityTypes();
  }

  public EntityId toEntityId(String representation) {
    return PersistentEntityId.toEntityId(representation);
  }

  public void setQueryCancellingPolicy(QueryCancellingPolicy policy) {
    this.queryCancellingPolicy = policy;
  }

  public QueryCancellingPolicy getQueryCancellingPolicy() {
    return queryCancellingPolicy;
  }

  public EntityIterable getAll(final String entityType) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        return idsOfData(txn.dataOfType(entityType));
      }
    };
  }

  public EntityIterable getSingletonIterable(final Entity entity) {
    final EntityId id = entity.getId();
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        List<EntityId> result = new ArrayList<EntityId>();
        if (txn.exists(id)) {
          result.add(id);
        }
        return result;
      }
    };
  }

  private abstract class Filter extends ComputedEntityIterable {
    private final String entityType;

    Filter(String entityType) {
      super(PersistentStoreTransactionImpl.this.store);
      this.entityType = entityType;
    }

    protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
      List<EntityId> result = new ArrayList<EntityId>();
      for (EntityData data : txn.dataOfType(entityType)) {
        if (accept(txn, data)) {
          result.add(data.id);
        }
      }
      return result;
    }

    abstract boolean accept(PersistentStoreTransactionImpl txn, EntityData data);
  }

  public EntityIterable find(String entityType, final String propertyName, final Comparable value) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        Comparable v = data.properties.get(propertyName);
        return v != null && value != null && compareValues(v, value) == 0;
      }
    };
  }

  public EntityIterable find(String entityType, final String propertyName, final Comparable minValue, final Comparable maxValue) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        Comparable v = data.properties.get(propertyName);
        return v != null && (minValue == null || compareValues(v, minValue) >= 0) && (maxValue == null || compareValues(v, maxValue) <= 0);
      }
    };
  }

  public EntityIterable findStartingWith(String entityType, final String propertyName, final String value) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        Comparable v = data.properties.get(propertyName);
        return v instanceof String && ((String) v).startsWith(value);
      }
    };
  }

  public EntityIterable findIds(String entityType, final long minValue, final long maxValue) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        return data.id.getLocalId() >= minValue && data.id.getLocalId() <= maxValue;
      }
    };
  }

  public EntityIterable findWithProp(String entityType, final String propertyName) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        return data.properties.get(propertyName) != null;
      }
    };
  }

  public EntityIterable findWithBlob(String entityType, final String blobName) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        return data.blobs.get(blobName) != null;
      }
    };
  }

  public EntityIterable findLinks(String entityType, Entity entity, final String linkName) {
    final EntityId target = entity.getId();
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        LinkedHashSet<EntityId> set = data.links.get(linkName);
        return set != null && set.contains(target);
      }
    };
  }

  public EntityIterable findLinks(String entityType, final EntityIterable entities, final String linkName) {
    return new Filter(entityType) {
      private Set<EntityId> targets;

      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        targets = new HashSet<EntityId>(EntityIterableBase.idsOf(entities, txn));
        return super.compute(txn);
      }

      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        LinkedHashSet<EntityId> set = data.links.get(linkName);
        if (set != null) {
          for (EntityId id : set) {
            if (targets.contains(id)) {
              return true;
            }
          }
        }
        return false;
      }
    };
  }

  public EntityIterable findWithLinks(String entityType, final String linkName) {
    return new Filter(entityType) {
      boolean accept(PersistentStoreTransactionImpl txn, EntityData data) {
        LinkedHashSet<EntityId> set = data.links.get(linkName);
        if (set != null) {
          for (EntityId id : set) {
            if (txn.exists(id)) {
              return true;
            }
          }
        }
        return false;
      }
    };
  }

  public EntityIterable sort(String entityType, String propertyName, boolean ascending) {
    return sort(entityType, propertyName, getAll(entityType), ascending);
  }

  /**
   * The entities of rightOrder, stably sorted by the property; those without a value come last.
   */
  public EntityIterable sort(String entityType, final String propertyName, final EntityIterable rightOrder, final boolean ascending) {
    EntityIterableBase result = new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        return txn.sortIds(EntityIterableBase.idsOf(rightOrder, txn), propertyName, ascending);
      }
    };
    return result.asSortResult();
  }

  /**
   * The entities of rightOrder ordered by where their link targets stand in sortedLinks; those
   * without a target there come last.
   */
  public EntityIterable sortLinks(String entityType, final EntityIterable sortedLinks, final boolean isMultiple, final String linkName, final EntityIterable rightOrder) {
    EntityIterableBase result = new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        return txn.sortByLinkOrder(EntityIterableBase.idsOf(rightOrder, txn), EntityIterableBase.idsOf(sortedLinks, txn), linkName);
      }
    };
    return result.asSortResult();
  }

  /**
   * Stable sort of ids by the property; ids without a value come last.
   */
  public List<EntityId> sortIds(List<EntityId> ids, final String propertyName, final boolean ascending) {
    final Map<EntityId, Comparable> values = new HashMap<EntityId, Comparable>();
    for (EntityId id : ids) {
      EntityData data = read(id);
      values.put(id, data == null ? null : data.properties.get(propertyName));
    }
    List<EntityId> result = new ArrayList<EntityId>(ids);
    Collections.sort(result, new Comparator<EntityId>() {
      public int compare(EntityId a, EntityId b) {
        Comparable x = values.get(a);
        Comparable y = values.get(b);
        if (x == null || y == null) {
          return x == null ? (y == null ? 0 : 1) : -1;
        }
        int c = compareValues(x, y);
        return ascending ? c : -c;
      }
    });
    return result;
  }

  /**
   * Stable sort of ids by where their link targets stand in sortedLinks (best position wins);
   * ids without such a target come last.
   */
  public List<EntityId> sortByLinkOrder(List<EntityId> ids, List<EntityId> sortedLinks, String linkName) {
    Map<EntityId, Integer> positions = positions(sortedLinks);
    final Map<EntityId, Integer> keys = new HashMap<EntityId, Integer>();
    for (EntityId id : ids) {
      int best = Integer.MAX_VALUE;
      for (EntityId target : getLinkTargets(id, linkName)) {
        Integer p = positions.get(target);
        if (p != null && p < best) {
          best = p;
        }
      }
      keys.put(id, best);
    }
    return sortByKeys(ids, keys);
  }

  /**
   * Stable sort of ids by where they stand in order; ids not there come last.
   */
  public List<EntityId> sortByOrder(List<EntityId> ids, List<EntityId> order) {
    Map<EntityId, Integer> positions = positions(order);
    Map<EntityId, Integer> keys = new HashMap<EntityId, Integer>();
    for (EntityId id : ids) {
      Integer p = positions.get(id);
      keys.put(id, p == null ? Integer.MAX_VALUE : p);
    }
    return sortByKeys(ids, keys);
  }

  private static Map<EntityId, Integer> positions(List<EntityId> order) {
    Map<EntityId, Integer> result = new HashMap<EntityId, Integer>();
    int i = 0;
    for (EntityId id : order) {
      if (!(result.containsKey(id))) {
        result.put(id, i++);
      }
    }
    return result;
  }

  private static List<EntityId> sortByKeys(List<EntityId> ids, final Map<EntityId, Integer> keys) {
    List<EntityId> result = new ArrayList<EntityId>(ids);
    Collections.sort(result, new Comparator<EntityId>() {
      public int compare(EntityId a, EntityId b) {
        return keys.get(a).compareTo(keys.get(b));
      }
    });
    return result;
  }

  public List<EntityData> dataOfType(int entityTypeId) {
    String type = store.getEntityType(entityTypeId);
    return type == null ? new ArrayList<EntityData>() : dataOfType(type);
  }

  public List<EntityId> idsWithProperty(int entityTypeId, String propertyName) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : dataOfType(entityTypeId)) {
      if (data.properties.get(propertyName) != null) {
        result.add(data.id);
      }
    }
    return result;
  }

  public EntityIterable mergeSorted(final List<EntityIterable> sorted, final Comparator<Entity> comparator) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(final PersistentStoreTransactionImpl txn) {
        List<Entity> all = new ArrayList<Entity>();
        for (EntityIterable it : sorted) {
          for (EntityId id : EntityIterableBase.idsOf(it, txn)) {
            all.add(txn.wrap(id));
          }
        }
        Collections.sort(all, comparator);
        List<EntityId> result = new ArrayList<EntityId>(all.size());
        for (Entity e : all) {
          result.add(e.getId());
        }
        return result;
      }
    };
  }

  /**
   * Targets of one entity's link, worked out when iterated.
   */
  public EntityIterable getLinksIterable(final EntityId id, final String linkName) {
    return new ComputedEntityIterable(store) {
      protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
        return txn.getLinkTargets(id, linkName);
      }
    };
  }

  public String toString() {
    return "Transaction of " + store.getName() + (finished ? " (finished)" : "");
  }
}
