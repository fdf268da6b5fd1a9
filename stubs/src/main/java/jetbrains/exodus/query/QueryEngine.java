// Stand-in for the query library: evaluates query trees over the current session of the store (bean "queryEngine").
package jetbrains.exodus.query;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIdListIterable;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;

public class QueryEngine {
  private ModelMetaData modelMetaData;
  private PersistentEntityStore persistentStore;
  private TransientEntityStore transientStore;

  public QueryEngine() {
  }

  public QueryEngine(ModelMetaData modelMetaData, PersistentEntityStore persistentStore) {
    this.modelMetaData = modelMetaData;
    this.persistentStore = persistentStore;
  }

  public ModelMetaData getModelMetaData() {
    if (modelMetaData == null && getTransientStore() != null) {
      return getTransientStore().getModelMetaData();
    }
    return modelMetaData;
  }

  public void setModelMetaData(ModelMetaData modelMetaData) {
    this.modelMetaData = modelMetaData;
  }

  public PersistentEntityStore getPersistentStore() {
    return persistentStore;
  }

  public void setPersistentStore(PersistentEntityStore persistentStore) {
    this.persistentStore = persistentStore;
  }

  /**
   * The transient store given, else the one the dnq layer was set up with.
   */
  public TransientEntityStore getTransientStore() {
    return transientStore != null ? transientStore : TransientStoreUtil.getTransientEntityStore();
  }

  public void setTransientStore(TransientEntityStore transientStore) {
    this.transientStore = transientStore;
  }

  /**
   * The thread's transient session, else the persistent store's current transaction.
   */
  public StoreTransaction getCurrentTransaction() {
    TransientEntityStore transientStore = getTransientStore();
    StoreTransaction txn = transientStore == null ? null : transientStore.getThreadSession();
    if (txn == null && persistentStore != null) {
      txn = persistentStore.getCurrentTransaction();
    }
    if (txn == null) {
      throw new IllegalStateException("No current transaction");
    }
    return txn;
  }

  /**
   * Entities of the type and of all its subtypes.
   */
  public Iterable<Entity> getAll(String entityType) {
    StoreTransaction txn = getCurrentTransaction();
    Set<String> types = new LinkedHashSet<String>();
    types.add(entityType);
    ModelMetaData mmd = getModelMetaData();
    EntityMetaData emd = mmd == null ? null : mmd.getEntityMetaData(entityType);
    if (emd != null) {
      Collection<String> subTypes = emd.getAllSubTypes();
      if (subTypes != null) {
        types.addAll(subTypes);
      }
    }
    Set<Entity> result = new LinkedHashSet<Entity>();
    for (String type : types) {
      for (Entity e : txn.getAll(type)) {
        result.add(e);
      }
    }
    return new ArrayList<Entity>(result);
  }

  public Entity getEntity(EntityId id) {
    return id == null ? null : getCurrentTransaction().getEntity(id);
  }

  /**
   * Evaluates the tree over the source (null: all entities of the type); entities of the
   * persistent store are given back as the current session's entities.
   */
  public Iterable<Entity> query(Iterable<Entity> source, String entityType, NodeBase tree) {
    Iterable<Entity> result;
    if (tree == null) {
      result = source == null ? getAll(entityType) : source;
    } else {
      result = source == null ? tree.instantiate(entityType, this, getModelMetaData()) : tree.apply(source, entityType, this);
    }
    return toSession(result);
  }

  public boolean isPersistentIterable(Iterable<Entity> iterable) {
    return iterable instanceof EntityIterable || iterable instanceof StaticTypedEntityIterable;
  }

  public Iterable<Entity> toEntityIterable(Iterable<Entity> iterable) {
    if (iterable instanceof StaticTypedEntityIterable) {
      return ((StaticTypedEntityIterable) iterable).instantiate();
    }
    return iterable;
  }

  private Iterable<Entity> toSession(Iterable<Entity> entities) {
    TransientEntityStore transientStore = getTransientStore();
    TransientStoreSession session = transientStore == null ? null : transientStore.getThreadSession();
    List<Entity> result = new ArrayList<Entity>();
    for (Entity e : entities) {
      if (e != null && session != null && !(e instanceof TransientEntity)) {
        e = session.getEntity(e.getId());
      }
      result.add(e);
    }
    return new EntityIdListIterable(getCurrentTransaction(), result);
  }

  /**
   * Compares property values; numbers of different classes compare by value.
   */
  public static int compareValues(Comparable left, Comparable right) {
    if (left instanceof Number && right instanceof Number && left.getClass() != right.getClass()) {
      if (isIntegral(left) && isIntegral(right)) {
        long l = ((Number) left).longValue();
        long r = ((Number) right).longValue();
        return l < r ? -1 : (l == r ? 0 : 1);
      }
      return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
    }
    if (left.getClass() != right.getClass() && !left.getClass().isInstance(right)) {
      return left.toString().compareTo(right.toString());
    }
    return left.compareTo(right);
  }

  private static boolean isIntegral(Object n) {
    return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
  }
}
