// Stand-in for the entity store library: entities of a type with at least one target of the link (the opposite end is not needed here).
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class EntitiesWithLinkSortedIterable extends ComputedEntityIterable {
  private final int entityTypeId;
  private final String linkName;

  public EntitiesWithLinkSortedIterable(PersistentEntityStoreImpl store, int entityTypeId, int linkId, int oppositeEntityTypeId, int oppositeLinkId) {
    super(store);
    this.entityTypeId = entityTypeId;
    this.linkName = store.getLinkName(linkId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      if (!(txn.getLinkTargets(data.getId(), linkName).isEmpty())) {
        result.add(data.getId());
      }
    }
    return result;
  }
}
