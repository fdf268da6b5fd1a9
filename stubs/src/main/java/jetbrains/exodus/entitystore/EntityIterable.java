// Stand-in for the entity store library: a lazily evaluated query result.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.database.EntityIterableHandle;

public interface EntityIterable extends Iterable<Entity> {
  EntityIterator iterator();

  StoreTransaction getTransaction();

  EntityIterableHandle getHandle();

  EntityIterable getSource();

  boolean isEmpty();

  long size();

  long count();

  long getRoughCount();

  int indexOf(Entity entity);

  boolean contains(Entity entity);

  EntityIterable intersect(EntityIterable right);

  EntityIterable intersectSavingOrder(EntityIterable right);

  EntityIterable union(EntityIterable right);

  EntityIterable minus(EntityIterable right);

  EntityIterable concat(EntityIterable right);

  EntityIterable skip(int number);

  EntityIterable take(int number);

  EntityIterable distinct();

  EntityIterable selectDistinct(String linkName);

  EntityIterable selectManyDistinct(String linkName);

  Entity getFirst();

  Entity getLast();

  EntityIterable reverse();

  boolean isSortResult();

  EntityIterable asSortResult();
}
