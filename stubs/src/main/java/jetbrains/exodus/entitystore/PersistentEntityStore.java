// Stand-in for the entity store library: the store that keeps committed entities in the database location.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.core.execution.JobProcessor;

public interface PersistentEntityStore extends EntityStore {
  PersistentStoreTransaction beginTransaction();

  PersistentStoreTransaction getCurrentTransaction();

  Entity getEntity(EntityId id);

  int getEntityTypeId(String entityType);

  String getEntityType(int entityTypeId);

  JobProcessor getAsyncProcessor();

  long getUsableSpace();

  long getStoreSize();

  long getBlobsSize();

  long getTransactionCount();

  double getTransactionsPerSecond();
}
