// Stand-in for the entity store library: all link targets of the source entities, without repeats.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class SelectManyDistinctIterable extends EntityIterableDecoratorBase {
  private final String linkName;

  public SelectManyDistinctIterable(PersistentEntityStoreImpl store, EntityIterableBase source, int linkId) {
    super(store, source);
    this.linkName = store.getLinkName(linkId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    java.util.Set<EntityId> result = new java.util.LinkedHashSet<EntityId>();
    for (EntityId id : source.toIdList(txn)) {
      result.addAll(txn.getLinkTargets(id, linkName));
    }
    return new ArrayList<EntityId>(result);
  }
}
