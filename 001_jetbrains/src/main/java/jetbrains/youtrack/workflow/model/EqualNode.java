/*
 * A query node that matches at most one entity, chosen by a fixed entity id. It yields the single
 * stored entity with that id. It yields nothing when the id is null or not a persistent id.
 * Equality and hashing rest on the id alone, so two nodes for the same entity are equal.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;

public class EqualNode extends NodeBase {
  private final EntityId id;

  /**
   * A target equal to null under EntityOperations gives a null id, and such a node instantiates to
   * an empty result.
   */
  public EqualNode(Entity to) {
    this(EntityOperations.equals(to, null) ? null : to.getId());
  }

  private EqualNode(EntityId id) {
    this.id = id;
  }

  /**
   * entityType and the metadata are ignored. A non-persistent id, such as one for an unsaved
   * transient entity, gives EMPTY. Otherwise the result is a singleton iterable from the store's
   * current transaction, so a transaction must be open.
   */
  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData modelMetaData) {
    if (id == null || !(id instanceof PersistentEntityId)) {
      return EntityIterableBase.EMPTY;
    }
    final EntityStore persistentStore = queryEngine.getPersistentStore();
    final StoreTransaction persistentSession = persistentStore.getCurrentTransaction();
    return persistentSession.getSingletonIterable(new PersistentEntity(((PersistentEntityStoreImpl) persistentStore), ((PersistentEntityId) id)));
  }

  public EntityId getToId() {
    return id;
  }

  @Override
  public NodeBase getClone() {
    return new EqualNode(id);
  }

  @Override
  public boolean equals(Object o) {
    // Uses an exact class match, so a subclass with the same id is not equal.
    if (!(this.getClass().equals(o.getClass()))) {
      return false;
    }
    final EqualNode linkEqual = (EqualNode) o;
    return nullSafeEquals(id, linkEqual.id);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, which agrees with equals treating two null ids as equal.
    return (id == null ? 0 : id.hashCode());
  }

  @Override
  public String toString(String prefix) {
    return super.toString(prefix) + "(" + id + ") ";
  }

  @Override
  public String getSimpleName() {
    return "sngl";
  }

  private static boolean nullSafeEquals(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }
}
