// Stand-in for the entity store library: an iterator over the targets of several links that tells which link the current target
// came through.
package jetbrains.exodus.entitystore.iterate;

import jetbrains.exodus.entitystore.EntityIterator;

public interface EntityIteratorWithPropId extends EntityIterator {
  String currentLinkName();
}
