// Stand-in for the entity store library: the store of transient sessions over a persistent store; knows the thread's current
// session and the model metadata. Spring bean: set persistentStore and modelMetaData.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.metadata.AssociationEndMetaData;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;

public class TransientEntityStoreImpl implements TransientEntityStore {
  private String name = "transientEntityStore";
  private PersistentEntityStoreImpl persistentStore;
  private ModelMetaData modelMetaData;
  private final CopyOnWriteArrayList<TransientStoreSessionListener> listeners = new CopyOnWriteArrayList<TransientStoreSessionListener>();
  private final ThreadLocal<TransientSessionImpl> threadSession = new ThreadLocal<TransientSessionImpl>();
  private final Map<Object, TransientSessionImpl> sessions = new ConcurrentHashMap<Object, TransientSessionImpl>();

  public TransientEntityStoreImpl() {
  }

  public TransientEntityStoreImpl(PersistentEntityStore persistentStore, ModelMetaData modelMetaData) {
    setPersistentStore(persistentStore);
    this.modelMetaData = modelMetaData;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getLocation() {
    return persistentStore.getLocation();
  }

  public void setPersistentStore(PersistentEntityStore persistentStore) {
    this.persistentStore = (PersistentEntityStoreImpl) persistentStore;
    this.persistentStore.setReadEntityWrapper(new PersistentEntityStoreImpl.EntityWrapper() {
      public Entity wrap(EntityId id) {
        return new TransientEntityImpl(TransientEntityStoreImpl.this, id);
      }
    });
  }

  public PersistentEntityStore getPersistentStore() {
    return persistentStore;
  }

  PersistentEntityStoreImpl getPersistentStoreImpl() {
    return persistentStore;
  }

  PersistentStoreTransactionImpl getReadTransaction() {
    return new PersistentStoreTransactionImpl(persistentStore);
  }

  public ModelMetaData getModelMetaData() {
    return modelMetaData;
  }

  public void setModelMetaData(ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  EntityMetaData getEntityMetaData(String type) {
    return modelMetaData == null || type == null ? null : modelMetaData.getEntityMetaData(type);
  }

  String getOppositeEndName(EntityMetaData emd, AssociationEndMetaData end) {
    AssociationEndMetaData opposite = end.getAssociationMetaData() == null ? null : end.getAssociationMetaData().getOppositeEnd(end);
    return opposite == null || opposite == end ? null : opposite.getName();
  }

  String getOppositeEndName(String type, String linkName) {
    EntityMetaData emd = getEntityMetaData(type);
    AssociationEndMetaData end = emd == null ? null : emd.getAssociationEndMetaData(linkName);
    return end == null ? null : getOppositeEndName(emd, end);
  }

  /**
   * (source type, link name) of every association end whose target is the type or a supertype.
   */
  List<Pair<String, String>> getIncomingLinkNames(String type) {
    List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    if (modelMetaData == null || type == null) {
      return result;
    }
    List<String> targets = new ArrayList<String>();
    for (String t = type; t != null;) {
      targets.add(t);
      EntityMetaData emd = modelMetaData.getEntityMetaData(t);
      t = emd == null ? null : emd.getSuperType();
    }
    for (EntityMetaData emd : modelMetaData.getEntitiesMetaData()) {
      for (AssociationEndMetaData end : emd.getAssociationEndsMetaData()) {
        if (targets.contains(end.getOppositeEntityMetaData().getType())) {
          result.add(new Pair<String, String>(emd.getType(), end.getName()));
        }
      }
    }
    return result;
  }

  // ---- sessions

  public TransientStoreSession beginSession() {
    return beginSession(null, null);
  }

  /**
   * A thread that has an open session gets that session: the callers commit or abort only a
   * session they opened (they look for a current session first).
   */
  public TransientStoreSession beginSession(String name, Object id) {
    if (getThreadSessionImpl() != null) {
      return getThreadSessionImpl();
    }
    TransientSessionImpl result = new TransientSessionImpl(this, name, id);
    sessions.put(result.getKey(), result);
    bind(result);
    return result;
  }

  public TransientStoreSession beginDeferredSession() {
    return beginSession();
  }

  public TransientStoreSession beginDeferredSession(String name, Object id) {
    return beginSession(name, id);
  }

  private void bind(TransientSessionImpl session) {
    threadSession.set(session);
    session.setThread(Thread.currentThread());
    persistentStore.setCurrentTransaction(session.getTxn());
  }

  public TransientStoreSession getThreadSession() {
    return getThreadSessionImpl();
  }

  TransientSessionImpl getThreadSessionImpl() {
    TransientSessionImpl result = threadSession.get();
    return result != null && result.isOpened() ? result : null;
  }

  public TransientStoreSession suspendThreadSession() {
    TransientSessionImpl result = threadSession.get();
    threadSession.remove();
    persistentStore.setCurrentTransaction(null);
    if (result != null) {
      result.setThread(null);
    }
    return result;
  }

  public void resumeSession(TransientStoreSession session) {
    if (session == null) {
      return;
    }
    TransientSessionImpl s = (TransientSessionImpl) session;
    if (!(s.isOpened())) {
      throw new IllegalStateException("Can't resume " + s);
    }
    bind(s);
  }

  public TransientStoreSession resumeSession(Object id) {
    TransientSessionImpl result = sessions.get(id);
    if (result != null) {
      resumeSession(result);
    }
    return result;
  }

  public TransientStoreSession getSession(Object id) {
    return sessions.get(id);
  }

  void sessionFinished(TransientSessionImpl session) {
    sessions.remove(session.getKey());
    if (threadSession.get() == session) {
      threadSession.remove();
      persistentStore.setCurrentTransaction(null);
    }
  }

  public void dumpSessions(StringBuilder sb) {
    for (TransientSessionImpl s : sessions.values()) {
      s.dump(sb);
    }
  }

  public StoreTransaction beginTransaction() {
    return beginSession();
  }

  public StoreTransaction getCurrentTransaction() {
    return getThreadSession();
  }

  // ---- listeners

  public void addListener(TransientStoreSessionListener listener) {
    listeners.addIfAbsent(listener);
  }

  public void removeListener(TransientStoreSessionListener listener) {
    listeners.remove(listener);
  }

  List<TransientStoreSessionListener> getListeners() {
    return listeners;
  }

  // ---- refactorings (schema changes made by migrations)

  public boolean entityTypeExists(String entityTypeName) {
    return persistentStore.getEntityTypeId(entityTypeName, false) >= 0;
  }

  public void renameEntityTypeRefactoring(String oldEntityTypeName, String newEntityTypeName) {
    throw new UnsupportedOperationException("Renaming entity types is not supported: " + oldEntityTypeName);
  }

  public void deleteEntityTypeRefactoring(String entityTypeName) {
    persistentStore.deleteEntityType(entityTypeName);
  }

  private TransientSessionImpl sessionOrThrow() {
    TransientSessionImpl result = getThreadSessionImpl();
    if (result == null) {
      throw new IllegalStateException("No current session");
    }
    return result;
  }

  public void deleteEntityRefactoring(Entity entity) {
    sessionOrThrow().getTxn().deleteEntity(entity.getId());
  }

  public void deleteLinksRefactoring(Entity entity, String linkName) {
    sessionOrThrow().getTxn().deleteLinks(entity.getId(), linkName);
  }

  public void deleteLinkRefactoring(Entity entity, String linkName, Entity link) {
    sessionOrThrow().getTxn().deleteLink(entity.getId(), linkName, link.getId());
  }

  public void close() {
    for (TransientSessionImpl s : new ArrayList<TransientSessionImpl>(sessions.values())) {
      s.abort();
    }
  }

  public String toString() {
    return name;
  }
}
