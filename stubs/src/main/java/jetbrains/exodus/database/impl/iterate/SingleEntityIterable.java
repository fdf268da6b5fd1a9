// Stand-in for the entity store library: one entity (none once it is deleted).
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;

public class SingleEntityIterable extends ComputedEntityIterable {
  private final EntityId id;

  public SingleEntityIterable(PersistentEntityStoreImpl store, EntityId id) {
    super(store);
    this.id = id;
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    if (txn.exists(id)) {
      result.add(id);
    }
    return result;
  }
}
