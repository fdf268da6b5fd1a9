// Stand-in for the entity store library: the first link target of each source entity, without repeats.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.List;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public class SelectDistinctIterable extends EntityIterableDecoratorBase {
  private final String linkName;

  public SelectDistinctIterable(PersistentEntityStoreImpl store, EntityIterableBase source, int linkId) {
    super(store, source);
    this.linkName = store.getLinkName(linkId);
  }

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    java.util.Set<EntityId> result = new java.util.LinkedHashSet<EntityId>();
    for (EntityId id : source.toIdList(txn)) {
      List<EntityId> targets = txn.getLinkTargets(id, linkName);
      if (!(targets.isEmpty())) {
        result.add(targets.get(0));
      }
    }
    return new ArrayList<EntityId>(result);
  }
}
