// Stand-in for the entity store library: the targets of several links of one entity; its iterator tells the current link name.
package jetbrains.exodus.entitystore.iterate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterator;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.PersistentStoreTransactionImpl;

public abstract class MultiLinkIterable extends ComputedEntityIterable {
  private final List<String> linkNames;

  protected MultiLinkIterable(PersistentEntityStore store, Collection<String> linkNames) {
    super(store);
    this.linkNames = new ArrayList<String>(linkNames);
  }

  protected abstract List<EntityId> targets(PersistentStoreTransactionImpl txn, String linkName);

  protected List<EntityId> compute(PersistentStoreTransactionImpl txn) {
    List<EntityId> result = new ArrayList<EntityId>();
    for (String name : linkNames) {
      result.addAll(targets(txn, name));
    }
    return result;
  }

  public EntityIterator getIteratorImpl(PersistentStoreTransaction txn) {
    final List<EntityId> ids = new ArrayList<EntityId>();
    final List<String> names = new ArrayList<String>();
    for (String name : linkNames) {
      for (EntityId id : targets((PersistentStoreTransactionImpl) txn, name)) {
        ids.add(id);
        names.add(name);
      }
    }
    return new Iterator(this, ids, names);
  }

  private static final class Iterator extends EntityIteratorBase implements EntityIteratorWithPropId {
    private final List<EntityId> ids;
    private final List<String> names;
    private int next;
    private boolean peeked;

    private Iterator(EntityIterableBase iterable, List<EntityId> ids, List<String> names) {
      super(iterable);
      this.ids = ids;
      this.names = names;
    }

    protected boolean hasNextImpl() {
      peeked = true;
      return next < ids.size();
    }

    protected EntityId nextIdImpl() {
      peeked = false;
      return ids.get(next++);
    }

    /**
     * The link of the target last returned, or (right after hasNext()) of the one about to be returned.
     */
    public String currentLinkName() {
      int i = peeked ? next : next - 1;
      return i < 0 || i >= names.size() ? null : names.get(i);
    }
  }
}
