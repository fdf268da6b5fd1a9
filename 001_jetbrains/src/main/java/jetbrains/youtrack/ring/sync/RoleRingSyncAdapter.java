/*
 * Mirrors local role entities into the remote role store reached through the "ringRemoteApi" bean.
 * get() hands out one of two shared instances: an exporting subclass when permission management is
 * enabled, otherwise a plain instance whose add, update and remove come from the parent class. The
 * exporting add either links to a remote role that already has the same name or creates a new one.
 * It then records the remote id on the entity, which update and remove later depend on. For roles
 * named after a default permission group it also registers default-role entries and then prunes
 * remote permissions that the pushed DTO lacks.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.service.UserService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {

  /**
   * Both shared instances are built once, when the class loads; get() only chooses between them.
   */
  private static RoleRingSyncAdapter DO_NOTHING = new RoleRingSyncAdapter();
  private static RoleRingSyncAdapter EXPORT_TO_RING = new ExternalHubSyncAdapter();

  /**
   * Second service id under which default roles are registered, alongside the serviceId kept in
   * ringSettings.
   */
  private static String HUB_SERVICE_ID = "0-0-0-0-0";

  protected static Log log = LogFactory.getLog(RoleRingSyncAdapter.class);

  public RoleRingSyncAdapter() {
  }

  /**
   * The role listener is attached only while permission management is enabled; otherwise the only
   * effect is a warning in the log.
   */
  public void registerHubEventListeners() {
    if (isPermissionManagementEnabled()) {
      final RemoteAPI remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
      remoteApi.getRoleDAO().addListener(new RoleRingEventListener());
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Skipping Hub event listeners for roles - feature flag is disabled");
      }
    }
  }

  /**
   * The flag is read on each call, so callers that cache the result keep the behaviour chosen at
   * that moment.
   */
  public static RoleRingSyncAdapter get() {
    return AbstractRingSyncAdapter.isPermissionManagementEnabled() ? EXPORT_TO_RING : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends RoleRingSyncAdapter {

    public ExternalHubSyncAdapter() {
      super();
    }

    /**
     * Any exception thrown here is logged as a warning and turned into a null return, so callers
     * see null rather than an exception.
     */
    @Override
    public String add(final Entity role) {
      try {
        final RemoteAPI remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
        // A role with no name is looked up under the default "<no role>".
        final Iterable<Role> byName = remoteApi.getRoleDAO().getByName((String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"));
        final boolean alreadyInHub = byName.iterator().hasNext();
        if (alreadyInHub) {
          // A name match means the remote role is reused and merged with the local one instead of
          // a second role being created.
          return linkExistingRole(new RoleJSON(byName.iterator().next()), role);
        }

        final RoleJSON roleDto = createRoleDto(role);
        // The server assigns the id of the new role, and that id is stored on the entity as its
        // link.
        final Role result = remoteApi.getRoleDAO().getClient().createRole(roleDto, null);
        setAssociatedHubId(role, result.getId());

        // importing default roles
        if (getDefaultRoles().containsKey(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"))) {
          final RoleJSON defaultRoleDto = createDefaultRoleDto(role);
          getDefaultRoleClient((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "serviceId", String.class, null)).addDefaultRole(defaultRoleDto, null);
          getDefaultRoleClient(HUB_SERVICE_ID).addDefaultRole(defaultRoleDto, null);
          // Runs after the default-role registration, so the remote role is read in its state at
          // that point and anything not in roleDto is removed.
          cleanupPropagatedPermissions(result.getId(), roleDto);
        }
        return result.getId();
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("The following role cannot be exported to hub: " + (String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"), e);
        }
      }

      return null;
    }

    /**
     * Merges instead of overwriting. The remote role keeps its own permissions and gains the local
     * ones, and both default-role targets get entries that combine the defaults with the
     * permissions already present.
     */
    private String linkExistingRole(final RoleJSON hubRole, final Entity role) {
      final String ringId = hubRole.getId();

      // importing default roles
      if (getDefaultRoles().containsKey(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"))) {
        final RoleJSON defaultRoleDto = createDefaultRoleDtoWithAdditionalPermissions(role, hubRole.getPermissions());
        getDefaultRoleClient((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "serviceId", String.class, null)).addDefaultRole(defaultRoleDto, null);

        // Scans the items returned by getDefaultRolePage(null, null) and replaces each entry whose
        // name matches the remote role.
        for (final RoleJSON roleJson : getDefaultRoleClient(HUB_SERVICE_ID).getDefaultRolePage(null, null).getItems()) {
          if (roleJson.getName().equals(hubRole.getName())) {
            final RoleJSON updated = createDefaultRoleDtoWithAdditionalPermissions(role, roleJson.getPermissions());
            // The old entry is removed before the merged one is added, which leaves a single entry
            // under that name.
            getDefaultRoleClient(HUB_SERVICE_ID).removeDefaultRole(roleJson.getId());
            getDefaultRoleClient(HUB_SERVICE_ID).addDefaultRole(updated, null);
          }
        }
      }

      // The DTO holds the union of remote and local permissions, so the update keeps what the
      // remote role already had.
      final RoleJSON roleDto = createDtoWithAdditionalPermissions(role, hubRole.getPermissions());
      final RemoteAPI remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
      remoteApi.getRoleDAO().getClient().updateRole(ringId, roleDto);

      setAssociatedHubId(role, ringId);
      // The role is re-read after the update, and only ids outside the union are removed. Example:
      // remote {A}, local {B}, DTO {A,B}; if the role now shows {A,B,C}, C is removed.
      cleanupPropagatedPermissions(ringId, roleDto);
      return ringId;
    }

    /**
     * Removes permissions from the Hub role that are not present in the given role DTO.
     */
    private void cleanupPropagatedPermissions(String ringId, RoleJSON roleDto) {
      final RemoteAPI remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
      final Role updatedHubRole = remoteApi.getRoleDAO().getClient().getRole(ringId, null);
      final List<String> localPermissiions = new ArrayList<String>();
      for (Permission permission : roleDto.getPermissions()) {
        localPermissiions.add(permission.getId());
      }
      for (Permission permissionInHub : updatedHubRole.getPermissions()) {
        if (!localPermissiions.contains(permissionInHub.getId())) {
          remoteApi.getRoleDAO().removePermission(ringId, permissionInHub.getId());
        }
      }
    }

    private RoleJSON createRoleDto(final Entity role) {
      return createDtoWithAdditionalPermissions(role, new ArrayList());
    }

    /**
     * The additional permissions are copied first. Each local permission entity is then mapped to
     * a remote id through RingSettingsImpl.getRingPermissionId, using its enum constant name.
     */
    private RoleJSON createDtoWithAdditionalPermissions(final Entity role, final Iterable<PermissionJSON> additionalPermissions) {
      final RoleJSON roleDto = new RoleJSON();
      roleDto.setName((String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"));
      roleDto.setDescription(PrimitiveAssociationSemantics.getBlobAsString(role, "description"));
      final Set<PermissionJSON> permissions = new HashSet<PermissionJSON>();
      for (Permission permission : additionalPermissions) {
        permissions.add(new PermissionJSON(permission));
      }
      Sequence.fromIterable(AssociationSemantics.getToMany(role, "permissions")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          final PermissionJSON permission = new PermissionJSON();
          permission.setId(((RingSettingsImpl) (DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"))).getRingPermissionId((String) PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", String.class, null), (Entity) ServiceLocator.getBean("ringSettings")));
          permissions.add(permission);
        }
      });
      roleDto.setPermissions(permissions);
      return roleDto;
    }

    private RoleJSON createDefaultRoleDto(final Entity role) {
      return createDefaultRoleDtoWithAdditionalPermissions(role, new ArrayList());
    }

    /**
     * Same as createDtoWithAdditionalPermissions, except the permissions come from the default
     * list for the role's name and are gathered in a list. An id found both there and in the
     * additional permissions is therefore sent twice.
     */
    private RoleJSON createDefaultRoleDtoWithAdditionalPermissions(final Entity role, final Iterable<PermissionJSON> additionalPermissions) {
      final RoleJSON roleDto = new RoleJSON();
      roleDto.setName((String) PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>"));
      roleDto.setDescription(PrimitiveAssociationSemantics.getBlobAsString(role, "description"));
      final ArrayList<PermissionJSON> permissions = new ArrayList<PermissionJSON>();
      for (Permission permission : additionalPermissions) {
        permissions.add(new PermissionJSON(permission));
      }
      // The map returns null for a name that is not a default group; both callers check
      // containsKey first.
      Sequence.fromIterable(((Iterable) getDefaultRoles().get(PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>")))).visitAll(new IVisitor<jetbrains.charisma.persistence.security.Permission>() {
        public void visit(jetbrains.charisma.persistence.security.Permission it) {
          final PermissionJSON permission = new PermissionJSON();
          permission.setId(((RingSettingsImpl) (DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings"))).getRingPermissionId(it.name(), (Entity) ServiceLocator.getBean("ringSettings")));
          permissions.add(permission);
        }
      });
      roleDto.setPermissions(permissions);
      return roleDto;
    }

    /**
     * Rebuilt from userService on every call. If two group names are equal, the later put replaces
     * the earlier default permissions.
     */
    private Map<String, Iterable<jetbrains.charisma.persistence.security.Permission>> getDefaultRoles() {
      final Map<String, Iterable<jetbrains.charisma.persistence.security.Permission>> roles = new HashMap<String, Iterable<jetbrains.charisma.persistence.security.Permission>>();
      roles.put(((UserService) ServiceLocator.getBean("userService")).getAdminPermissionGroup(), ((UserService) ServiceLocator.getBean("userService")).getAdminDefaultPermissions());
      roles.put(((UserService) ServiceLocator.getBean("userService")).getObserverPermissionGroup(), ((UserService) ServiceLocator.getBean("userService")).getObserverDefaultPermissions());
      roles.put(((UserService) ServiceLocator.getBean("userService")).getProjectAdminPermissionGroup(), ((UserService) ServiceLocator.getBean("userService")).getProjectAdminDefaultPermissions());
      roles.put(((UserService) ServiceLocator.getBean("userService")).getDeveloperPermissionGroup(), ((UserService) ServiceLocator.getBean("userService")).getDeveloperDefaultPermissions());
      roles.put(((UserService) ServiceLocator.getBean("userService")).getReporterPermissionGroup(), ((UserService) ServiceLocator.getBean("userService")).getReporterDefaultPermissions());

      return roles;
    }

    private ServiceClient.DefaultRoleClient getDefaultRoleClient(final String serviceId) {
      return ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().getClient().getDefaultrolesClient(serviceId);
    }

    /**
     * Sends a DTO built from local data alone, with no merge of remote permissions as in
     * linkExistingRole; it needs the id stored by add.
     */
    @Override
    public void update(final Entity role) {
      final RemoteAPI remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
      remoteApi.getRoleDAO().getClient().updateRole(getAssociatedHubIdOrFail(role), createRoleDto(role));
    }

    /**
     * Deletes the remote role by the id that add stored on the entity.
     */
    @Override
    public void remove(final Entity role) {
      final RemoteAPI remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
      remoteApi.getRoleDAO().delete(getAssociatedHubIdOrFail(role));
    }
  }
}
