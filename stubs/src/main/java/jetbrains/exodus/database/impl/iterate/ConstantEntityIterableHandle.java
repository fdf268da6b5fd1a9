// Stand-in for the entity store library: identity of a result that does not change while the data does.
package jetbrains.exodus.database.impl.iterate;

import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.entitystore.PersistentEntityStore;

public abstract class ConstantEntityIterableHandle implements EntityIterableHandle {
  private final PersistentEntityStore store;
  private final EntityIterableType type;

  protected ConstantEntityIterableHandle(PersistentEntityStore store, EntityIterableType type) {
    this.store = store;
    this.type = type;
  }

  public PersistentEntityStore getStore() {
    return store;
  }

  public EntityIterableType getType() {
    return type;
  }

  public String getStringHandle() {
    StringBuilder builder = new StringBuilder();
    getStringHandle(builder);
    return builder.toString();
  }

  public void getStringHandle(StringBuilder builder) {
    builder.append(type.ordinal()).append('-');
  }
}
