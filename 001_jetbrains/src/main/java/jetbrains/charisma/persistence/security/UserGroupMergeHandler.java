/*
 * Callback that receives a source entity and a target entity to merge.
 */
package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;

public interface UserGroupMergeHandler {
  void handleMerge(Entity source, Entity target);
}
