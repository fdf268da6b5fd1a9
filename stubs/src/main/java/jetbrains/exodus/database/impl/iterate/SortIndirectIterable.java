// Stand-in for the entity store library: the source ordered by where each entity's link target stands in sortedLinks (those without one last).
package jetbrains.exodus.database.impl.iterate;

import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class SortIndirectIterable extends EntityIterableDecoratorBase {
  private final EntityIterableBase sortedLinks;
  private final String linkName;

  public SortIndirectIterable(PersistentEntityStoreImpl store, String entityType, EntityIterableBase sortedLinks, String linkName, EntityIterableBase source, String oppositeEntityType, String oppositeLinkName) {
    super(store, source);
    this.sortedLinks = sortedLinks;
    this.linkName = linkName;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    return txn.sortByLinkOrder(source.toIdList(txn), sortedLinks.toIdList(txn), linkName);
  }
}
