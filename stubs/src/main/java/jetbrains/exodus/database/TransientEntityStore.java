// Stand-in for the entity store library: the store of transient sessions over a persistent store.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;

public interface TransientEntityStore extends EntityStore {
  TransientStoreSession beginSession();

  TransientStoreSession beginDeferredSession();

  TransientStoreSession beginSession(String name, Object id);

  TransientStoreSession beginDeferredSession(String name, Object id);

  TransientStoreSession resumeSession(Object id);

  TransientStoreSession getThreadSession();

  TransientStoreSession suspendThreadSession();

  void resumeSession(TransientStoreSession session);

  PersistentEntityStore getPersistentStore();

  ModelMetaData getModelMetaData();

  void setModelMetaData(ModelMetaData modelMetaData);

  void addListener(TransientStoreSessionListener listener);

  void removeListener(TransientStoreSessionListener listener);

  boolean entityTypeExists(String entityTypeName);

  void renameEntityTypeRefactoring(String oldEntityTypeName, String newEntityTypeName);

  void deleteEntityTypeRefactoring(String entityTypeName);

  void deleteEntityRefactoring(Entity entity);

  void deleteLinksRefactoring(Entity entity, String linkName);

  void deleteLinkRefactoring(Entity entity, String linkName, Entity link);
}
