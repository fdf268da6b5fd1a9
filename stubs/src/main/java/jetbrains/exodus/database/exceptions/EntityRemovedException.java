// Stand-in for the entity store library: an entity removed in this session is used.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityStoreException;

public class EntityRemovedException extends EntityStoreException {
  public EntityRemovedException(Entity entity) {
    super("Entity [" + entity + "] was removed.");
  }
}
