// Stand-in for the entity store library: a unit of work over an entity store; reads, writes and queries.
package jetbrains.exodus.entitystore;

import java.util.List;

public interface StoreTransaction {
  EntityStore getStore();

  boolean isIdempotent();

  boolean commit();

  void abort();

  boolean flush();

  void revert();

  Entity newEntity(String entityType);

  void saveEntity(Entity entity);

  Entity getEntity(EntityId id);

  List<String> getEntityTypes();

  EntityIterable getAll(String entityType);

  EntityIterable getSingletonIterable(Entity entity);

  EntityIterable find(String entityType, String propertyName, Comparable value);

  EntityIterable find(String entityType, String propertyName, Comparable minValue, Comparable maxValue);

  EntityIterable findStartingWith(String entityType, String propertyName, String value);

  EntityIterable findIds(String entityType, long minValue, long maxValue);

  EntityIterable findWithProp(String entityType, String propertyName);

  EntityIterable findWithBlob(String entityType, String blobName);

  EntityIterable findLinks(String entityType, Entity entity, String linkName);

  EntityIterable findLinks(String entityType, EntityIterable entities, String linkName);

  EntityIterable findWithLinks(String entityType, String linkName);

  EntityIterable sort(String entityType, String propertyName, boolean ascending);

  EntityIterable sort(String entityType, String propertyName, EntityIterable rightOrder, boolean ascending);

  EntityIterable sortLinks(String entityType, EntityIterable sortedLinks, boolean isMultiple, String linkName, EntityIterable rightOrder);

  EntityIterable mergeSorted(List<EntityIterable> sorted, java.util.Comparator<Entity> comparator);

  EntityId toEntityId(String representation);

  void setQueryCancellingPolicy(QueryCancellingPolicy policy);

  QueryCancellingPolicy getQueryCancellingPolicy();
}
