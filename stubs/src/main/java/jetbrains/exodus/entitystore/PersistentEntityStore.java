// Stand-in for the entity store library: the store that keeps committed entities in the database location.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;
import jetbrains.exodus.database.BlobVault;

public interface PersistentEntityStore extends EntityStore {
  PersistentStoreTransaction beginTransaction();

  PersistentStoreTransaction getCurrentTransaction();

  Entity getEntity(EntityId id);

  int getEntityTypeId(String entityType);

  int getEntityTypeId(String entityType, boolean allowCreate);

  String getEntityType(int entityTypeId);

  MultiThreadDelegatingJobProcessor getAsyncProcessor();

  ObjectCache<Object, Object> getEntityIterableCache();

  BlobVault getBlobVault();

  long getUsableSpace();

  long getStoreSize();

  long getBlobsSize();

  long getTransactionCount();

  double getTransactionsPerSecond();
}
