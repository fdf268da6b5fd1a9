// Stand-in for the entity store library: a transient session. Changes go into its own transaction over the persistent store and
// are recorded per entity; flush checks the model's constraints, tells the listeners and writes
// the changes at once; commit flushes and closes.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import jetbrains.exodus.database.Index;
import jetbrains.exodus.database.IndexField;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.NullPropertyException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.QueryCancellingPolicy;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.entitystore.metadata.AssociationEndType;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every change first checks that the session is open and the entity still exists. It snapshots
 * entities this session did not create, writes through the session's own persistent transaction
 * and records the change in the tracker. flush checks links left to removed entities, required
 * properties and links, and unique indexes, telling store and session listeners before and after.
 * It then writes the transaction and clears the tracker. commit flushes once, then again while
 * listeners keep leaving changes, up to ten rounds, and finishes the session with the store.
 */
public class TransientSessionImpl implements TransientStoreSession {
  private static final Log log = LogFactory.getLog(TransientSessionImpl.class);
  private static final AtomicLong ids = new AtomicLong();

  private enum State {
    OPEN, COMMITTED, ABORTED
  }

  private final TransientEntityStoreImpl store;
  private final String name;
  private final long id;
  private final Object key;
  private final PersistentStoreTransactionImpl txn;
  private final TransientChangesTrackerImpl tracker;
  private final List<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();
  private volatile State state = State.OPEN;
  private static final int MAX_COMMIT_FLUSHES = 10;
  private final long createdAt = System.currentTimeMillis();
  private Thread thread = Thread.currentThread();

  public TransientSessionImpl(final TransientEntityStoreImpl store, String name, Object key) {
    this.store = store;
    this.name = name == null ? "" : name;
    this.id = ids.incrementAndGet();
    this.key = key == null ? Long.valueOf(id) : key;
    this.txn = new PersistentStoreTransactionImpl(store.getPersistentStoreImpl()) {
      public Entity wrap(EntityId id) {
        return new TransientEntityImpl(store, id);
      }
    };
    this.tracker = new TransientChangesTrackerImpl(this);
  }

  public TransientEntityStoreImpl getStore() {
    return store;
  }

  public String getName() {
    return name;
  }

  public long getId() {
    return id;
  }

  public Object getKey() {
    return key;
  }

  PersistentStoreTransactionImpl getTxn() {
    return txn;
  }

  public PersistentStoreTransaction getPersistentTransaction() {
    return txn;
  }

  TransientChangesTrackerImpl getTracker() {
    return tracker;
  }

  public TransientChangesTracker getTransientChangesTracker() {
    return tracker;
  }

  public boolean isOpened() {
    return state == State.OPEN;
  }

  public boolean isCommitted() {
    return state == State.COMMITTED;
  }

  public boolean isAborted() {
    return state == State.ABORTED;
  }

  public boolean isIdempotent() {
    return !(tracker.areThereChanges());
  }

  void setThread(Thread thread) {
    this.thread = thread;
  }

  private void checkOpen() {
    if (state != State.OPEN) {
      throw new IllegalStateException("Session " + this + " is not opened");
    }
  }

  // ---- reading

  /**
   * The entity's state in this session; an entity removed here still reads as it was.
   */
  EntityData readData(EntityId id) {
    EntityData result = txn.read(id);
    if (result == null && tracker.isRemoved(id)) {
      result = tracker.getSnapshot(id);
    }
    return result;
  }

  boolean isNew(EntityId id) {
    return txn.isCreatedHere(id);
  }

  boolean isRemoved(EntityId id) {
    return txn.read(id) == null;
  }

  public boolean isRemoved(Entity entity) {
    return isRemoved(entity.getId());
  }

  // ---- changing

  private void beforeChange(TransientEntity e) {
    checkOpen();
    EntityData before = txn.read(e.getId());
    if (before == null) {
      throw new EntityRemovedInDatabaseException(e);
    }
    if (!(txn.isCreatedHere(e.getId()))) {
      tracker.snapshot(e, before);
    }
  }

  private TransientEntity local(Entity e) {
    return e instanceof TransientEntityImpl && !(e instanceof ReadonlyTransientEntityImpl) ? (TransientEntity) e : new TransientEntityImpl(store, e.getId());
  }

  boolean setProperty(TransientEntity e, String name, Comparable value) {
    beforeChange(e);
    Comparable old = txn.read(e.getId()).getProperty(name);
    if (!(txn.setProperty(e.getId(), name, value))) {
      return false;
    }
    if (value == null) {
      tracker.propertyDeleted(e, name, old);
    } else {
      tracker.propertyChanged(e, name, old, value);
    }
    return true;
  }

  void setBlob(TransientEntity e, String name, Object value) {
    beforeChange(e);
    txn.setBlob(e.getId(), name, value);
    tracker.blobChanged(e, name, "");
  }

  boolean deleteBlob(TransientEntity e, String name) {
    beforeChange(e);
    if (!(txn.deleteBlob(e.getId(), name))) {
      return false;
    }
    tracker.blobDeleted(e, name);
    return true;
  }

  boolean addLink(TransientEntity e, String name, Entity target) {
    beforeChange(e);
    // an entity removed in this session may still be linked to (e.g. by the history of its removal)
    if (!(txn.exists(target.getId())) && !(tracker.isRemoved(target.getId()))) {
      throw new EntityRemovedInDatabaseException(local(target));
    }
    if (!(txn.addLink(e.getId(), name, target.getId()))) {
      return false;
    }
    tracker.linkAdded(e, name, local(target), null);
    return true;
  }

  boolean setLink(TransientEntity e, String name, Entity target) {
    beforeChange(e);
    // an entity removed in this session may still be linked to (e.g. by the history of its removal)
    if (!(txn.exists(target.getId())) && !(tracker.isRemoved(target.getId()))) {
      throw new EntityRemovedInDatabaseException(local(target));
    }
    List<EntityId> old = txn.getLinkTargets(e.getId(), name);
    if (!(txn.setLink(e.getId(), name, target.getId()))) {
      return false;
    }
    TransientEntity oldTarget = null;
    for (EntityId o : old) {
      if (!(o.equals(target.getId()))) {
        if (oldTarget == null) {
          oldTarget = new TransientEntityImpl(store, o);
        } else {
          tracker.linkDeleted(e, name, new TransientEntityImpl(store, o));
        }
      }
    }
    tracker.linkSet(e, name, local(target), oldTarget);
    return true;
  }

  boolean deleteLink(TransientEntity e, String name, Entity target) {
    beforeChange(e);
    if (!(txn.deleteLink(e.getId(), name, target.getId()))) {
      return false;
    }
    tracker.linkDeleted(e, name, local(target));
    return true;
  }

  boolean deleteLinks(TransientEntity e, String name) {
    beforeChange(e);
    EntityData data = txn.read(e.getId());
    Set<TransientEntity> old = new LinkedHashSet<TransientEntity>();
    for (EntityId o : data.getLinks(name)) {
      old.add(new TransientEntityImpl(store, o));
    }
    if (!(txn.deleteLinks(e.getId(), name))) {
      return false;
    }
    tracker.linksDeleted(e, name, old);
    return true;
  }

  /**
   * Removes the entity. Targets of cascading ends (and aggregation children) go too; links of
   * ends that clear on delete are removed at both ends.
   */
  boolean deleteEntity(TransientEntity e) {
    checkOpen();
    if (txn.read(e.getId()) == null) {
      return false;
    }
    beforeChange(e);
    EntityMetaData emd = store.getEntityMetaData(e.getType());
    if (emd != null) {
      for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
        List<EntityId> targets = txn.getLinkTargets(e.getId(), end.getName());
        if (targets.isEmpty()) {
          continue;
        }
        if (end.getCascadeDelete() || end.getAssociationEndType() == AssociationEndType.ParentEnd) {
          for (EntityId target : targets) {
            deleteEntity(new TransientEntityImpl(store, target));
          }
        } else if (end.getClearOnDelete() || end.getAssociationEndType() == AssociationEndType.ChildEnd || end.getAssociationEndType() == AssociationEndType.UndirectedAssociationEnd) {
          String opposite = store.getOppositeEndName(emd, end);
          for (EntityId target : targets) {
            if (opposite != null && txn.exists(target)) {
              deleteLink(new TransientEntityImpl(store, target), opposite, e);
            }
          }
        }
      }
    }
    txn.deleteEntity(e.getId());
    tracker.entityDeleted(e);
    return true;
  }

  // ---- StoreTransaction

  public TransientEntity newEntity(String entityType) {
    checkOpen();
    TransientEntity result = new TransientEntityImpl(store, txn.createEntity(entityType));
    tracker.entityAdded(result);
    return result;
  }

  /**
   * The given (persistent or other session's) entity as an entity of this session.
   */
  public TransientEntity newEntity(Entity persistentEntity) {
    checkOpen();
    return local(persistentEntity);
  }

  public TransientEntity newLocalCopy(TransientEntity entity) {
    return new TransientEntityImpl(store, entity.getId());
  }

  public void saveEntity(Entity entity) {
  }

  /**
   * The entity with the id, also one removed in this session (callers ask isRemoved()); an id no
   * entity has (or had) throws, as the persistent transaction does.
   */
  public Entity getEntity(EntityId id) {
    if (readData(id) == null) {
      throw new EntityRemovedInDatabaseException(null);
    }
    return new TransientEntityImpl(store, id);
  }

  public List<String> getEntityTypes() {
    return txn.getEntityTypes();
  }

  public EntityId toEntityId(String representation) {
    return txn.toEntityId(representation);
  }

  public void setQueryCancellingPolicy(QueryCancellingPolicy policy) {
    txn.setQueryCancellingPolicy(policy);
  }

  public QueryCancellingPolicy getQueryCancellingPolicy() {
    return txn.getQueryCancellingPolicy();
  }

  public EntityIterable getAll(String entityType) {
    return txn.getAll(entityType);
  }

  public EntityIterable getSingletonIterable(Entity entity) {
    return txn.getSingletonIterable(entity);
  }

  public EntityIterable find(String entityType, String propertyName, Comparable value) {
    return txn.find(entityType, propertyName, value);
  }

  public EntityIterable find(String entityType, String propertyName, Comparable minValue, Comparable maxValue) {
    return txn.find(entityType, propertyName, minValue, maxValue);
  }

  public EntityIterable findStartingWith(String entityType, String propertyName, String value) {
    return txn.findStartingWith(entityType, propertyName, value);
  }

  public EntityIterable findIds(String entityType, long minValue, long maxValue) {
    return txn.findIds(entityType, minValue, maxValue);
  }

  public EntityIterable findWithProp(String entityType, String propertyName) {
    return txn.findWithProp(entityType, propertyName);
  }

  public EntityIterable findWithBlob(String entityType, String blobName) {
    return txn.findWithBlob(entityType, blobName);
  }

  public EntityIterable findLinks(String entityType, Entity entity, String linkName) {
    return txn.findLinks(entityType, entity, linkName);
  }

  public EntityIterable findLinks(String entityType, EntityIterable entities, String linkName) {
    return txn.findLinks(entityType, entities, linkName);
  }

  public EntityIterable findWithLinks(String entityType, String linkName) {
    return txn.findWithLinks(entityType, linkName);
  }

  public EntityIterable sort(String entityType, String propertyName, boolean ascending) {
    return txn.sort(entityType, propertyName, ascending);
  }

  public EntityIterable sort(String entityType, String propertyName, EntityIterable rightOrder, boolean ascending) {
    return txn.sort(entityType, propertyName, rightOrder, ascending);
  }

  public EntityIterable sortLinks(String entityType, EntityIterable sortedLinks, boolean isMultiple, String linkName, EntityIterable rightOrder) {
    return txn.sortLinks(entityType, sortedLinks, isMultiple, linkName, rightOrder);
  }

  public EntityIterable mergeSorted(List<EntityIterable> sorted, Comparator<Entity> comparator) {
    return txn.mergeSorted(sorted, comparator);
  }

  public long getSequenceValue(String sequenceName) {
    return store.getPersistentStoreImpl().getSequenceValue(sequenceName);
  }

  public void setSequenceValue(String sequenceName, long value) {
    store.getPersistentStoreImpl().setSequenceValue(sequenceName, value);
  }

  public long incSequenceValue(String sequenceName) {
    return store.getPersistentStoreImpl().incSequenceValue(sequenceName);
  }

  // ---- lifecycle

  public void addListener(TransientStoreSessionListener listener) {
    listeners.add(listener);
  }

  public void removeListener(TransientStoreSessionListener listener) {
    listeners.remove(listener);
  }

  private List<TransientStoreSessionListener> allListeners() {
    List<TransientStoreSessionListener> result = new ArrayList<TransientStoreSessionListener>(store.getListeners());
    result.addAll(listeners);
    return result;
  }

  /**
   * Checks the constraints, tells the listeners and writes the changes; the session stays open.
   */
  public boolean flush() {
    return flush(true);
  }

  private boolean flush(boolean notify) {
    checkOpen();
    if (!(tracker.areThereChanges())) {
      return true;
    }
    List<TransientStoreSessionListener> listeners = notify ? allListeners() : new ArrayList<TransientStoreSessionListener>();
    for (TransientStoreSessionListener l : listeners) {
      l.beforeFlush(tracker.getChangesDescription());
    }
    Set<DataIntegrityViolationException> errors = checkConstraints();
    if (!(errors.isEmpty())) {
      for (TransientStoreSessionListener l : listeners) {
        try {
          l.afterConstraintsFail(errors);
        } catch (RuntimeException e) {
          log.error("afterConstraintsFail failed", e);
        }
      }
      throw new ConstraintsValidationException(errors);
    }
    for (TransientStoreSessionListener l : listeners) {
      l.beforeFlushAfterConstraintsCheck(tracker.getChangesDescription());
    }
    Set<TransientEntityChange> changes = tracker.getChangesDescription();
    txn.flush();
    tracker.clear();
    for (TransientStoreSessionListener l : listeners) {
      try {
        l.flushed(changes);
      } catch (RuntimeException e) {
        log.error("Listener failed after flush", e);
      }
    }
    return true;
  }

  public void intermediateCommit() {
    flush();
  }

  /**
   * Flushes without telling the listeners.
   */
  public void quietIntermediateCommit() {
    flush(false);
  }

  public TransientEntity newReadonlyLocalCopy(TransientEntityChange change) {
    TransientEntity snapshot = change.getSnaphotEntity();
    if (snapshot != null) {
      return snapshot;
    }
    EntityData data = txn.read(change.getTransientEntity().getId());
    return data == null ? change.getTransientEntity() : new ReadonlyTransientEntityImpl(store, data);
  }

  /**
   * Flushes, again while listeners told of a flush left changes (a few rounds at most): each flush
   * tells the listeners its changes (flushed), as every flush does; the commit's end then tells
   * them no change set (commited(null)), as none is left that a flush did not tell.
   */
  public boolean commit() {
    for (int round = 0; round < MAX_COMMIT_FLUSHES && (round == 0 || tracker.areThereChanges()); round++) {
      flush();
    }
    if (tracker.areThereChanges()) {
      log.error("Listeners kept changing entities; changes left unwritten at commit of " + this);
    }
    state = State.COMMITTED;
    store.sessionFinished(this);
    for (TransientStoreSessionListener l : allListeners()) {
      try {
        l.commited(null);
      } catch (RuntimeException e) {
        log.error("Listener failed after commit", e);
      }
    }
    return true;
  }

  public void abort() {
    if (state != State.OPEN) {
      return;
    }
    txn.revert();
    tracker.clear();
    state = State.ABORTED;
    store.sessionFinished(this);
  }

  public void intermediateAbort() {
    revert();
  }

  public void revert() {
    checkOpen();
    txn.revert();
    tracker.clear();
  }

  public void suspend() {
    store.suspendThreadSession();
  }

  public void resume() {
    store.resumeSession(this);
  }

  // ---- constraints

  private Set<DataIntegrityViolationException> checkConstraints() {
    Set<DataIntegrityViolationException> errors = new LinkedHashSet<DataIntegrityViolationException>();
    checkIncomingLinks(errors);
    for (TransientEntity e : tracker.getChangedEntities()) {
      EntityData data = txn.read(e.getId());
      if (data == null || store.getPersistentStoreImpl().isTemporary(e.getId())) {
        continue;
      }
      EntityMetaData emd = store.getEntityMetaData(e.getType());
      if (emd == null) {
        continue;
      }
      Set<String> required = new LinkedHashSet<String>(emd.getRequiredProperties());
      Set<String> requiredIf = emd.getRequiredIfProperties(e);
      Object instance = requiredIf == null || requiredIf.isEmpty() ? null : persistentClassInstance(e.getType());
      if (instance instanceof BasePersistentClassImpl) {
        for (String property : requiredIf) {
          if (((BasePersistentClassImpl) instance).isPropertyRequired(property, e)) {
            required.add(property);
          }
        }
      }
      for (String property : required) {
        Comparable value = data.getProperty(property);
        if ((value == null || "".equals(value)) && data.getBlob(property) == null) {
          errors.add(new NullPropertyException(e, property));
        }
      }
      for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
        if (end.getCardinality().isRequired() && txn.getLinkTargets(e.getId(), end.getName()).isEmpty()) {
          errors.add(new SimplePropertyValidationException("Association [" + e + "." + end.getName() + "] can't be empty.", "Value is required", e, end.getName()));
        }
      }
      Set<Index> indexes = new LinkedHashSet<Index>(emd.getIndexes());
      List<String> types = emd.getThisAndSuperTypes();
      for (Index index : store.getPersistentStoreImpl().getUniqueIndexes()) {
        if (types.contains(index.getOwnerEnityType())) {
          indexes.add(index);
        }
      }
      for (Index index : indexes) {
        checkUnique(e, data, emd, index, errors);
      }
    }
    return errors;
  }

  private List<Object> key(EntityId id, EntityData data, Index index) {
    List<Object> result = new ArrayList<Object>();
    for (IndexField field : index.getFields()) {
      if (field.isProperty()) {
        Comparable value = data.getProperty(field.getName());
        result.add(value instanceof String ? ((String) value).toLowerCase() : value);
      } else {
        List<EntityId> targets = txn.getLinkTargets(id, field.getName());
        result.add(targets.isEmpty() ? null : targets.get(0));
      }
    }
    return result;
  }

  private void checkUnique(TransientEntity e, EntityData data, EntityMetaData emd, Index index, Set<DataIntegrityViolationException> errors) {
    List<Object> key = key(e.getId(), data, index);
    if (key.contains(null)) {
      return;
    }
    String ownerType = index.getOwnerEnityType() != null ? index.getOwnerEnityType() : emd.getType();
    List<String> types = new ArrayList<String>();
    types.add(ownerType);
    EntityMetaData owner = store.getEntityMetaData(ownerType);
    if (owner != null) {
      types.addAll(owner.getAllSubTypes());
    }
    for (String type : types) {
      for (EntityData other : txn.dataOfType(type)) {
        if (!(other.getId().equals(e.getId())) && key.equals(key(other.getId(), other, index))) {
          errors.add(new UniqueIndexViolationException(e, index));
          return;
        }
      }
    }
  }

  /**
   * Links left to removed entities: cleared or cascaded as the source end says, else reported.
   */
  private void checkIncomingLinks(Set<DataIntegrityViolationException> errors) {
    List<TransientEntity> removed = tracker.getRemovedEntities();
    for (int i = 0; i < removed.size(); i++) {
      TransientEntity r = removed.get(i);
      String type = store.getPersistentStoreImpl().getEntityType(r.getId().getTypeId());
      Map<String, TransientEntity> incoming = new LinkedHashMap<String, TransientEntity>();
      Map<String, IncomingLinkViolation> violations = new LinkedHashMap<String, IncomingLinkViolation>();
      for (Pair<String, String> typeAndLink : store.getIncomingLinkNames(type)) {
        EntityMetaData sourceMd = store.getEntityMetaData(typeAndLink.getFirst());
        AssociationEndMetaData end = sourceMd == null ? null : sourceMd.getAssociationEndMetaData(typeAndLink.getSecond());
        for (EntityData source : txn.dataOfType(typeAndLink.getFirst())) {
          if (!(source.getLinks(typeAndLink.getSecond()).contains(r.getId()))) {
            continue;
          }
          TransientEntity s = new TransientEntityImpl(store, source.getId());
          if (end != null && end.getTargetCascadeDelete()) {
            deleteEntity(s);
            removed = tracker.getRemovedEntities();
          } else if (end == null || end.getTargetClearOnDelete() || end.getAssociationEndType() != AssociationEndType.DirectedAssociationEnd) {
            deleteLink(s, typeAndLink.getSecond(), r);
          } else {
            incoming.put(typeAndLink.getSecond(), s);
            String key = typeAndLink.getFirst() + "." + typeAndLink.getSecond();
            IncomingLinkViolation violation = violations.get(key);
            if (violation == null) {
              Object instance = persistentClassInstance(typeAndLink.getFirst());
              violation = instance instanceof BasePersistentClassImpl ? ((BasePersistentClassImpl) instance).createIncomingLinkViolation(typeAndLink.getSecond()) : new IncomingLinkViolation(typeAndLink.getSecond());
              violations.put(key, violation);
            }
            violation.tryAddEntity(s);
          }
        }
      }
      if (!(incoming.isEmpty())) {
        Collection<Collection<String>> causes = new ArrayList<Collection<String>>();
        for (IncomingLinkViolation violation : violations.values()) {
          causes.add(violation.getDescription());
        }
        Object instance = persistentClassInstance(type);
        String presentation = instance instanceof BasePersistentClassImpl ? ((BasePersistentClassImpl) instance).getDisplayName(r) : r.toString();
        errors.add(new CantRemoveEntityException(r, presentation, causes));
      }
    }
  }

  /**
   * The program's persistent class instance of the type or its nearest supertype that has one.
   */
  private Object persistentClassInstance(String type) {
    for (String t = type; t != null;) {
      Object result = EntityInstanceRegistry.getEntityInstance(t);
      if (result != null) {
        return result;
      }
      EntityMetaData emd = store.getEntityMetaData(t);
      t = emd == null ? null : emd.getSuperType();
    }
    return null;
  }

  public String toString() {
    return "Session " + id + (name.length() > 0 ? " (" + name + ")" : "") + " " + state;
  }

  void dump(StringBuilder sb) {
    sb.append(this).append(", thread ").append(thread == null ? "-" : thread.getName()).append(", open for ").append(System.currentTimeMillis() - createdAt).append(" ms, changes: ").append(tracker.getChangedEntities().size()).append('\n');
  }
}
