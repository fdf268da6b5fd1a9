/*
 * Applies Hub role events to local Role entities, matching them through the Hub id stored by
 * RoleRingSyncAdapter. On an update it fetches the Hub role with its permission ids, then rewrites
 * name and description on every local role linked to it. It then reconciles each Permission value
 * by comparing its configured Hub permission id with the Hub role's permission set. On removal it
 * deletes the first linked local role. On an add it creates a local role and links it to the Hub
 * id, so later update and remove events can find it.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

public class RoleRingEventListener extends FilteringRingEventListener<Role> {
  /**
   * The adapter is fetched once per listener and reused by every handler.
   */
  private RoleRingSyncAdapter adapter = RoleRingSyncAdapter.get();

  public RoleRingEventListener() {
  }

  protected void handleUpdated(final Event event) {
    AuthClientWrapper authClient = ServiceLocator.<AuthClientWrapper>getBean("ringAuthClient");
    // Only id, name, description and permission ids are requested, which is all this handler
    // reads.
    final RoleJSON hubRole = authClient.getAccountsClient().getRoleClient().getRole(event.getTargetId(), Partial.role(Partial.Role.ID, Partial.Role.NAME, Partial.Role.DESCRIPTION, Partial.Role.PERMISSIONS(Partial.Permission.ID)));

    // The match is a linear scan over all local roles that compares each stored Hub id with the
    // event target.
    Iterable<Entity> roles = Sequence.fromIterable(QueryOperations.queryGetAll("Role")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity role) {
        return event.getTargetId().equals(adapter.getAssociatedHubId(role));
      }
    });

    Sequence.fromIterable(roles).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity localRole) {
        PrimitiveAssociationSemantics.set(localRole, "name", hubRole.getName(), String.class);
        PrimitiveAssociationSemantics.setBlob(localRole, "description", hubRole.getDescription());
        // The ids are collected into a set, so the per-permission check below is a hash lookup.
        final Set<String> hubRolePermissionIds = new HashSet<String>();
        for (PermissionJSON permission : Sequence.fromIterable(hubRole.getPermissions())) {
          hubRolePermissionIds.add(permission.getId());
        }
        Sequence.fromIterable(Sequence.fromArray(Permission.values())).visitAll(new IVisitor<Permission>() {
          public void visit(Permission it) {
            // If a Permission has no configured Hub id, ringId is null and the contains check
            // fails, so the removal branch drops that permission if the local role has it.
            String ringId = ((RingSettingsImpl) DnqUtils.getPersistentClassInstance(ServiceLocator.<Entity>getBean("ringSettings"), "RingSettings")).getRingPermissionId(it, ServiceLocator.<Entity>getBean("ringSettings"));
            // Example: Hub permissions {a, b}; Y maps to a and is missing locally, so Y is added;
            // X maps to c and is held locally, so X is removed. The hasPermission guards mean a
            // repeated event changes nothing.
            if (hubRolePermissionIds.contains(ringId) && !((RoleImpl) DnqUtils.getPersistentClassInstance(localRole, "Role")).hasPermission(it, localRole)) {
              ((RoleImpl) DnqUtils.getPersistentClassInstance(localRole, "Role")).addPermission(it, localRole);
            }
            if (!hubRolePermissionIds.contains(ringId) && ((RoleImpl) DnqUtils.getPersistentClassInstance(localRole, "Role")).hasPermission(it, localRole)) {
              ((RoleImpl) DnqUtils.getPersistentClassInstance(localRole, "Role")).removePermission(it, localRole);
            }
          }
        });
      }
    });
  }

  protected void handleRemoved(final Event event) {
    Iterable<Entity> roles = Sequence.fromIterable(QueryOperations.queryGetAll("Role")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity role) {
        return event.getTargetId().equals(adapter.getAssociatedHubId(role));
      }
    });

    // Only the first matching role is deleted, and any other local role with the same Hub id
    // stays.
    Entity localRole = QueryOperations.getFirst(roles);
    EntityOperations.remove(localRole);
  }

  protected void handleAdded(Event event) {
    AuthClientWrapper authClient = ServiceLocator.<AuthClientWrapper>getBean("ringAuthClient");
    // Permissions are not fetched here, so none from Hub are applied when the role is created.
    RoleJSON hubRole = authClient.getAccountsClient().getRoleClient().getRole(event.getTargetId(), Partial.role(Partial.Role.ID, Partial.Role.NAME, Partial.Role.DESCRIPTION));
    Entity localRole = RoleImpl.constructor(hubRole.getName());
    PrimitiveAssociationSemantics.setBlob(localRole, "description", hubRole.getDescription());
    // Linking the Hub id is what lets handleUpdated and handleRemoved find this role later.
    adapter.setAssociatedHubId(localRole, hubRole.getId());
  }
}
