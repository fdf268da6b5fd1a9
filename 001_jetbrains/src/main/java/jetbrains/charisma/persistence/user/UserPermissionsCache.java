/*
 * Answers permission and role questions for a user from cached PermissionData, and falls back to
 * in-memory or database computation when nothing is cached. Per-user data comes from the base
 * class. getPermissionToProject also tries shared data keyed by a handle built from the user's
 * userRoles and groups. recalculate replaces the shared UserPermissionsCacheData inside a new
 * transaction.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;

public class UserPermissionsCache extends BaseUserPermissionsCache {

  protected static Log log = LogFactory.getLog(UserPermissionsCache.class);

  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    if (permissionData == null) {
      String handle = PermissionData.createHandle(AssociationSemantics.getToMany(user, "userRoles"), AssociationSemantics.getToMany(user, "groups"));
      // getData may return null, and that case is treated the same as an unknown handle.
      permissionData = getData() == null ? null : (PermissionData) getData().permissions.get(handle);
      if (permissionData == null) {
        if (log.isWarnEnabled()) {
          log.warn("Unknown permissions data for user: " + user);
        }
        // As a last resort, computes the map in memory through the security service, after logging
        // a warning that neither per-user nor shared data matched.
        return ((Security) ServiceLocator.getBean("security")).getPermissionToProjectInMemory(user, false);
      }
    }
    return permissionData.getPermissionToProject();
  }

  @Nullable
  public UserPermissionsCacheData getData() {
    return (UserPermissionsCacheData) this.data;
  }

  protected PermissionData getPermissionData(Entity user) {
    return (PermissionData) super.getPermissionData(user);
  }

  public boolean hasPermission(Entity user, Permission permission) {
    PermissionData permissionData = getPermissionData(user);
    if (permissionData == null) {
      return hasPermissionInDatabase(user, permission);
    } else {
      // A permission counts as held when it appears as a key in the cached map, whatever projects
      // it lists.
      return permissionData.getPermissionToProject().containsKey(permission);
    }
  }

  public Iterable<Entity> getRoles(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    // Without cached data, the roles are the distinct role targets of the user's in-memory user
    // roles.
    return (permissionData == null ?
      QueryOperations.<Entity, Entity>selectDistinct(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user), "role") :
      permissionData.getRoles());
  }

  public Iterable<Entity> getUserRoles(Entity user) {
    PermissionData permissionData = getPermissionData(user);
    return (permissionData == null ?
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getUserRolesInMemory(user) :
      permissionData.getUserRoles());
  }

  UserPermissionsCache() {
  }

  protected void recalculate() {
    _Txn.runNew(new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        UserPermissionsCache.this.data = new UserPermissionsCacheData();
      }
    });

  }

  protected List<Entity> getProjectsForPermission(Entity user, String permission) {
    // Enum.valueOf maps the permission name to its constant and throws IllegalArgumentException
    // for an unknown name; the user object then interprets the resulting project list.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).interpretProjectsSet((List) ((Security) ServiceLocator.getBean("security")).getPermissionToProjectInMemory(user, false).get(Enum.valueOf(Permission.class, permission)), user);
  }

  private boolean hasPermissionInDatabase(Entity user, Permission permission) {
    Iterable<Entity> result = (Iterable<Entity>) QueryOperations.<Entity, Entity>empty("User");
    // Scans every role linked to the permission, then every UserRole for that role. A UserRole
    // linked directly to a user returns at once on a match. A group-bound UserRole adds the
    // group's users, including those of child groups, to a union that is checked only after all
    // roles have been scanned.
    for (Entity role : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "Role", new LinkEqual("permissions", RoleImpl.toDeprecated(permission)))))) {
      for (Entity userRole : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "UserRole", new LinkEqual("role", role))))) {
        final Entity u = AssociationSemantics.getToOne(userRole, "user");
        if (!EntityOperations.equals(u, null)) {
          if (EntityOperations.equals(u, user)) {
            return true;
          }
        } else {
          result = QueryOperations.<Entity, Entity>union(result, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(userRole, "userGroup"), "UserGroup")).getUsersIncludingChildrenGroups(AssociationSemantics.<Entity>getToOne(userRole, "userGroup")));
        }
      }
    }
    return QueryOperations.contains(result, user);
  }
}
