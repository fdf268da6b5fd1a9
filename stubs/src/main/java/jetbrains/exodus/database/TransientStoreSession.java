// Stand-in for the entity store library: a transient session: a transaction whose changes are tracked and checked before commit.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.StoreTransaction;

public interface TransientStoreSession extends StoreTransaction {
  TransientEntityStore getStore();

  String getName();

  long getId();

  boolean isOpened();

  boolean isCommitted();

  boolean isAborted();

  void intermediateCommit();

  void quietIntermediateCommit();

  TransientEntity newReadonlyLocalCopy(TransientEntityChange change);

  void intermediateAbort();

  void suspend();

  void resume();

  TransientChangesTracker getTransientChangesTracker();

  void addListener(TransientStoreSessionListener listener);

  void removeListener(TransientStoreSessionListener listener);

  TransientEntity newEntity(String entityType);

  TransientEntity newEntity(Entity persistentEntity);

  TransientEntity newLocalCopy(TransientEntity entity);

  Entity getEntity(EntityId id);

  boolean isRemoved(Entity entity);

  jetbrains.exodus.entitystore.PersistentStoreTransaction getPersistentTransaction();
}
