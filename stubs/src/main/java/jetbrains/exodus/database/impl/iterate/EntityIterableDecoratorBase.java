// Stand-in for the entity store library: a result made from another one.
package jetbrains.exodus.database.impl.iterate;

import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.iterate.ComputedEntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;

public abstract class EntityIterableDecoratorBase extends ComputedEntityIterable {
  protected final EntityIterableBase source;

  protected EntityIterableDecoratorBase(PersistentEntityStore store, EntityIterableBase source) {
    super(store);
    this.source = source;
  }

  public EntityIterableBase getDecorated() {
    return source;
  }
}
