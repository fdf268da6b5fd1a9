// Stand-in for the entity store library: entities of a type that link to one entity.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class EntityToLinksIterable extends ComputedEntityIterable {
  private final EntityId id;
  private final int entityTypeId;
  private final String linkName;

  public EntityToLinksIterable(PersistentEntityStoreImpl store, EntityId id, int entityTypeId, int linkId) {
    super(store);
    this.id = id;
    this.entityTypeId = entityTypeId;
    this.linkName = store.getLinkName(linkId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      if (data.getLinks(linkName).contains(id)) {
        result.add(data.getId());
      }
    }
    return result;
  }
}
