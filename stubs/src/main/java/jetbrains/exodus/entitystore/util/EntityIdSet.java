// Stand-in for the entity store library: a set of entity ids.
package jetbrains.exodus.entitystore.util;

import java.util.HashSet;
import java.util.Set;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;

public class EntityIdSet {
  private final Set<EntityId> ids = new HashSet<EntityId>();

  public void add(EntityId id) {
    ids.add(id);
  }

  public boolean contains(EntityId id) {
    return ids.contains(id);
  }

  public boolean contains(int typeId, long localId) {
    return ids.contains(new PersistentEntityId(typeId, localId));
  }

  public int size() {
    return ids.size();
  }
}
