// Stand-in for the entity store library: entities of a type that have the blob.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityData;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class EntitiesWithBlobIterable extends ComputedEntityIterable {
  private final int entityTypeId;
  private final String blobName;

  public EntitiesWithBlobIterable(PersistentEntityStoreImpl store, int entityTypeId, int blobId) {
    super(store);
    this.entityTypeId = entityTypeId;
    this.blobName = store.getPropertyName(blobId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (EntityData data : txn.dataOfType(entityTypeId)) {
      if (data.getBlob(blobName) != null) {
        result.add(data.getId());
      }
    }
    return result;
  }
}
