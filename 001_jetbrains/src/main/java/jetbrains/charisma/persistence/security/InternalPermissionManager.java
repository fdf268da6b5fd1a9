/*
 * Contract for granting Permission sets over given entities to a user or a group, revoking them
 * from a user, and restricting to an entity Iterable.
 */
package jetbrains.charisma.persistence.security;

import jetbrains.exodus.entitystore.Entity;

public interface InternalPermissionManager {
  void grantPermissionsToUser(String ownerTypeId, Entity persistentClassInstance, Iterable<Permission> permissions, Iterable<Entity> entities);

  void revokePermissionsFromUser(String ownerTypeId, Entity persistentClassInstance, Iterable<Permission> permissions, Iterable<Entity> entities);

  void grantPermissionsToGroup(String ownerTypeId, Entity persistentClassInstance, Iterable<Permission> permissions, Iterable<Entity> entities);

  void restrictTo(Iterable<Entity> entities);
}
