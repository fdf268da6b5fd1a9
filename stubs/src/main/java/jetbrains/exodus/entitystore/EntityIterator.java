// Stand-in for the entity store library: iterator over entities of a query result.
package jetbrains.exodus.entitystore;

import java.util.Iterator;

public interface EntityIterator extends Iterator<Entity> {
  boolean skip(int number);

  EntityId nextId();

  boolean dispose();

  boolean shouldBeDisposed();
}
