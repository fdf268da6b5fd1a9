// Stand-in for the entity store library: an iterator that also gives the value (e.g. the sort key) of the current entity.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.EntityIterator;

public interface PropertyValueIterator extends EntityIterator {
  Comparable currentValue();
}
