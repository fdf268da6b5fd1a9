/*
 * Turns YouTrack role-assignment entities, each linking one "role" and zero or more "projects",
 * into Hub SpaceRole pairs of space and role. A role or project that has no Hub id yet is exported
 * to Hub during conversion, so the call can create remote objects as a side effect. The JSON
 * variants wrap the same pairs, and the root variant also appends the Hub "System Admin" role in
 * the global space.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.pojo.api.security.RoleImpl;
import jetbrains.jetpass.pojo.api.security.SpaceImpl;
import jetbrains.jetpass.pojo.api.security.SpaceRoleImpl;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RoleConverter {

  public List<SpaceRole> toHubSpaceRoles(Iterable<Entity> youtrackRoles) {
    final List<SpaceRole> roles = new ArrayList<SpaceRole>();
    Sequence.fromIterable(youtrackRoles).visitAll(new IVisitor<Entity>() {
      public void visit(Entity yRole) {
        final RoleImpl roleImpl = new RoleImpl();
        // If the role has no Hub id, export supplies one and the conversion continues with it.
        String roleRingId = RoleRingSyncAdapter.get().getAssociatedHubId(AssociationSemantics.getToOne(yRole, "role"));
        if (roleRingId == null) {
          roleRingId = RoleRingSyncAdapter.get().export(AssociationSemantics.getToOne(yRole, "role"));
        }
        // A single RoleImpl is shared by every SpaceRole produced from this assignment.
        roleImpl.setId(roleRingId);

        // An assignment with three projects yields three SpaceRoles, one per project space. An
        // assignment with no projects yields one SpaceRole in GLOBAL_SPACE_UUID.
        if (AssociationSemantics.getToManySize(yRole, "projects") > 0) {
          Sequence.fromIterable(AssociationSemantics.getToMany(yRole, "projects")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity project) {
              SpaceImpl space = new SpaceImpl();
              String projectRingId = ProjectRingSyncAdapter.get().getAssociatedHubId(project);
              if (projectRingId == null) {
                projectRingId = ProjectRingSyncAdapter.get().export(project);
              }
              space.setId(projectRingId);

              SpaceRole role = new SpaceRoleImpl(space, roleImpl);
              roles.add(role);
            }
          });
        } else {
          // global role
          SpaceImpl space = new SpaceImpl();
          space.setId(HubSecurityImpl.GLOBAL_SPACE_UUID);
          SpaceRole role = new SpaceRoleImpl(space, roleImpl);
          roles.add(role);
        }
      }
    });

    return roles;
  }

  public List<SpaceRoleJSON> toHubSpaceRolesJson(Iterable<Entity> youtrackRoles) {
    // The capacity is the input count, but the output can be longer because one assignment can
    // expand into several SpaceRoles. The ArrayList simply grows to fit.
    List<SpaceRoleJSON> jsons = new ArrayList<SpaceRoleJSON>(QueryOperations.getSize(youtrackRoles));
    for (SpaceRole role : toHubSpaceRoles(youtrackRoles)) {
      jsons.add(new SpaceRoleJSON(role));
    }
    return jsons;
  }

  public List<SpaceRoleJSON> toHubRootSpaceRolesJson(Iterable<Entity> youtrackRoles) {
    List<SpaceRoleJSON> jsons = toHubSpaceRolesJson(youtrackRoles);
    RemoteAPI remoteAPI = ServiceLocator.getBean("ringRemoteApi");
    // Takes the first Hub role returned for the name "System Admin".
    Role globalAdminRole = (Role) remoteAPI.getRoleDAO().getByName("System Admin").first();
    SpaceImpl globalSpace = new SpaceImpl();
    globalSpace.setId(HubSecurityImpl.GLOBAL_SPACE_UUID);
    SpaceRole spaceRole = new SpaceRoleImpl(globalSpace, globalAdminRole);
    // The admin entry is appended after the converted roles, so it is always the last element.
    jsons.add(new SpaceRoleJSON(spaceRole));
    return jsons;
  }

}
