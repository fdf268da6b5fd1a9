/*
 * Defines a user type that is granted everything: all permission, role and accessibility checks
 * answer true, and getPermissions returns every Permission constant. Both getProjects methods
 * return all Project entities, whatever the permission or caller. Calling run stores this instance
 * under the "SuperUser" type, and the static constructor later fetches that instance and uses it
 * to create the backing entity.
 */
package jetbrains.charisma.persistence.user;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SuperUserImpl extends UserImpl {

  private static String __ENTITY_TYPE__ = "SuperUser";

  @Override
  public void run() {
    // The static constructor looks the instance up under this same key, so this registration has
    // to happen before that factory is used.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(true, _entityType_);
    return entity;
  }

  public static Entity constructor() {
    // The static factory passes a null entity and the type name to the lookup, and the registered
    // instance then builds the entity through _constructor.
    return ((SuperUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  @Override
  public List<Entity> getProjects(Permission permission, Entity currentUser) {
    // Both project getters ignore the requested permission and the current user, and copy every
    // Project entity into a list.
    return Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).toListSequence();
  }

  @Override
  public List<Entity> getProjectsNullable(Permission permission, Entity currentUser) {
    return Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).toListSequence();
  }

  @Override
  public List<Entity> getProjectsWithHidden(Permission permission, boolean includeHiddenProjects, Entity currentUser) {
    return new ArrayList<Entity>();
  }

  @Override
  public boolean hasPermission(Permission permission, Entity currentUser) {
    return true;
  }

  @Override
  public boolean hasPermissionInAtLeastOneProject(Permission permission, Iterable<Entity> projects, Entity currentUser) {
    return true;
  }

  @Override
  public boolean hasPermissionInAllProject(Permission permission, Iterable<Entity> groups, Entity currentUser) {
    return true;
  }

  @Override
  public boolean hasAtLeastOnePermission(Iterable<Permission> permissions, Entity currentUser) {
    return true;
  }

  @Override
  public boolean hasPermission(String persistentClass, Operation op, Entity currentUser) {
    return true;
  }

  @Override
  public boolean hasPermission(String persistentClass, Operation op, Entity entity, Entity currentUser) {
    return true;
  }

  @Override
  public boolean hasPermission(Permission permission, Entity entity, Entity currentUser) {
    return true;
  }

  @Override
  public Set<Permission> getPermissions(Entity currentUser) {
    // EnumSet.allOf builds a new set holding every Permission constant, so the result stays
    // complete when constants are added.
    return EnumSet.allOf(Permission.class);
  }

  @Override
  public boolean hasRole(String roleName, Entity currentUser) {
    return true;
  }

  @Override
  public boolean isAccessible(Operation operation, Entity currentUser) {
    return true;
  }

  @Override
  public void checkLicenseForNewUser(Entity currentUser) {
  }
}
