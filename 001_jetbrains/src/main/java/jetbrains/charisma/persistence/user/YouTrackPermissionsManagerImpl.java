/*
 * Grants and revokes permissions for users and groups through named roles and user-role links that
 * carry a project set. Each grant or revoke first finds or creates the role named by the
 * permission group. It then adds or removes the given permissions on that role while running as
 * the system user, logging any failure instead of rethrowing it. Next it updates the user's or
 * group's link to that role: grants replace the link's projects, and revokes trim them.
 * Permissions are changed on the role entity itself, so every link to that role sees them.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.InternalPermissionManager;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackPermissionsManagerImpl implements InternalPermissionManager{
  protected static Log log = LogFactory.getLog(YouTrackPermissionsManagerImpl.class);

  public YouTrackPermissionsManagerImpl() {
  }

  @Override
  public void grantPermissionsToUser(final String permissionGroup, final Entity user, final Iterable<Permission> permissions, final Iterable<Entity> projects) {
    // The role is found by its "name" property or created, so repeated grants under one group name
    // reuse the same role.
    final Entity role = RoleImpl.findOrCreate(permissionGroup, "name");
    try {
      // The first permission that throws ends the loop, and the outer catch only logs it, so the
      // project linking below still runs.
      SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
        public void invoke() throws Exception {
          try {
            for (Permission permission : Sequence.fromIterable(permissions)) {
              ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(permission, role);
            }
          } catch (Exception e) {
            throw e;
          }
        }
      });
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        // "<no role>" is used in the message when the role has no name value.
        log.error("Failed to add permission to role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
      }
    }
    // The link is held in a Wrappers._T because the anonymous visitor below must read a value that
    // the create branch reassigns. The query yields the first of the user's userRoles whose "role"
    // link equals this role, or null.
    final Wrappers._T<Entity> modifiedUserRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "userRoles"), "UserRole", new LinkEqual("role", role))));
    if (EntityOperations.equals(modifiedUserRole.value, null)) {
      modifiedUserRole.value = UserRoleImpl.createRoleForUser(user, role);
    } else {
      // Clearing first makes a grant replace the earlier project set rather than extend it. For
      // example, a link holding A and B, granted with only C, ends up holding only C. An empty
      // projects argument leaves the link with no projects.
      DirectedAssociationSemantics.clearToMany(modifiedUserRole.value, "projects");
    }
    Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        DirectedAssociationSemantics.createToMany(modifiedUserRole.value, "projects", project);
      }
    });
  }

  @Override
  public void revokePermissionsFromUser(final String permissionGroup, final Entity user, final Iterable<Permission> permissions, final Iterable<Entity> projects) {
    // findOrCreate is used here too, so revoking under an unknown group name creates an empty
    // role.
    final Entity role = RoleImpl.findOrCreate(permissionGroup, "name");
    try {
      // A failure while removing permissions is only logged, and the project trimming below still
      // runs.
      SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
        public void invoke() throws Exception {
          try {
            for (Permission permission : Sequence.fromIterable(permissions)) {
              ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).removePermission(permission, role);
            }
          } catch (Exception e) {
            throw e;
          }
        }
      });
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Failed to revoke permissions from role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
      }
    }
    // If the user has no link to this role, nothing more happens.
    final Entity modifiedUserRole = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(user, "userRoles"), "UserRole", new LinkEqual("role", role)));
    if (!(EntityOperations.equals(modifiedUserRole, null))) {
      // Given projects are unlinked one by one. An empty iterable clears the whole link. A user
      // role left with no projects is removed, as an empty link reads as every project; the role's
      // permissions stay either way.
      if (!(QueryOperations.isEmpty(projects))) {
        Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
          public void visit(Entity project) {
            DirectedAssociationSemantics.removeToMany(modifiedUserRole, "projects", project);
          }
        });
      } else {
        DirectedAssociationSemantics.clearToMany(modifiedUserRole, "projects");
      }
      // For example, a link holding A and B that is revoked for A keeps B and stays. A later
      // revoke for B empties the link, and it is removed.
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(modifiedUserRole, "projects"))) {
        EntityOperations.remove(modifiedUserRole);
      }
    }
  }

  /**
   * Same steps as grantPermissionsToUser, but the link is searched in the group's "groupRoles" and
   * created with createRoleForGroup. An existing link's projects are replaced in the same way.
   */
  @Override
  public void grantPermissionsToGroup(final String permissionGroup, final Entity group, final Iterable<Permission> permissions, final Iterable<Entity> projects) {
    final Entity role = RoleImpl.findOrCreate(permissionGroup, "name");
    try {
      SystemUserImpl.asSystem(new _FunctionTypes._void_P0_E1<Exception>() {
        public void invoke() throws Exception {
          try {
            for (Permission permission : Sequence.fromIterable(permissions)) {
              ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(permission, role);
            }
          } catch (Exception e) {
            throw e;
          }
        }
      });
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Failed to add permission to role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
      }
    }
    final Wrappers._T<Entity> modifiedUserRole = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(group, "groupRoles"), "UserRole", new LinkEqual("role", role))));
    if (EntityOperations.equals(modifiedUserRole.value, null)) {
      modifiedUserRole.value = UserRoleImpl.createRoleForGroup(group, role);
    } else {
      DirectedAssociationSemantics.clearToMany(modifiedUserRole.value, "projects");
    }
    Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        DirectedAssociationSemantics.createToMany(modifiedUserRole.value, "projects", project);
      }
    });
  }

  @Override
  public void restrictTo(Iterable<Entity> projects) {
    // Any call throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }
}
