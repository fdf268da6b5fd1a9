/*
 * Keeps local permissions linked to Hub permissions, storing each link (a Hub permission id)
 * through the RingSettings persistent class on the shared "ringSettings" bean entity. get() hands
 * out one of two shared singletons: with permission management enabled, the nested exporter that
 * finds or creates Hub permissions; otherwise the base instance, which only reads and writes the
 * stored ids. The exporter's add records the link that isExported later checks, while update sends
 * only name and description.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionRingSyncAdapter extends AbstractRingSyncAdapter<Permission> {
  /**
   * Prepended to the permission's name() to build the Hub key in createDto, so a permission named
   * N gets the key KEY_PREFIX + "N".
   */
  public static String KEY_PREFIX = "JetBrains.YouTrack.";
  /**
   * Shared stateless instances returned by get(); the base instance only manages stored ids and
   * never calls Hub.
   */
  private static PermissionRingSyncAdapter DO_NOTHING = new PermissionRingSyncAdapter();
  private static PermissionRingSyncAdapter EXPORT_TO_RING = new ExternalHubSyncAdapter();

  protected static Log log = LogFactory.getLog(PermissionRingSyncAdapter.class);

  /**
   * The ringSettings bean is looked up twice: once to obtain its RingSettingsImpl wrapper and once
   * as the entity argument the wrapper reads from.
   */
  public String getAssociatedHubId(Permission permission) {
    return ((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings")).getRingPermissionId(permission, ((Entity) ServiceLocator.getBean("ringSettings")));
  }

  protected void setAssociatedHubId(Permission permission, String ringId) {
    ((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings")).setRingPermissionId(permission, ringId, ((Entity) ServiceLocator.getBean("ringSettings")));
  }

  /**
   * Writing null drops the link, so isExported on the exporter returns false for this permission
   * afterwards.
   */
  public void clearAssociatedHubId(Permission permission) {
    ((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings")).setRingPermissionId(permission, null, ((Entity) ServiceLocator.getBean("ringSettings")));
  }

  public static PermissionRingSyncAdapter get() {
    // The flag is checked on every call, so callers that keep the returned instance keep its
    // behavior even if the flag changes later.
    return AbstractRingSyncAdapter.isPermissionManagementEnabled() ? EXPORT_TO_RING : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends PermissionRingSyncAdapter {

    /**
     * Without a ring permission key, reuses a Hub permission with the same visible name or creates
     * one; with a key, that key must already exist on Hub. Returns the stored Hub id, or null when
     * any step throws, after logging a warning.
     */
    public String add(Permission permission) {
      try {
        if (permission.getRingPermissionKey() == null) {
          // Lookup by visible name first, so exporting a permission whose name already exists on
          // Hub links to it instead of creating a duplicate.
          jetbrains.jetpass.api.security.Permission exportedPerm = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getPermissionDAO().getFirstByName(permission.getVisibleName());
          if (exportedPerm == null) {
            // Asks Hub to return only the id field, which is all that is stored and returned.
            exportedPerm = getClient().addPermission(createDto(permission), Partial.permission(Partial.Permission.ID));
          }
          ((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings")).setRingPermissionId(permission, exportedPerm.getId(), ((Entity) ServiceLocator.getBean("ringSettings")));

          return exportedPerm.getId();
        } else {
          Iterable<jetbrains.jetpass.api.security.Permission> ps = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getPermissionDAO().getByKey(permission.getRingPermissionKey());
          if (Sequence.fromIterable(ps).isEmpty()) {
            // This exception is caught below, so callers get null and a log entry rather than the
            // exception.
            throw new IllegalArgumentException("Permission key " + permission.getRingPermissionKey() + " not found in Hub");
          } else {
            ((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings")).setRingPermissionId(permission, Sequence.fromIterable(ps).first().getId(), ((Entity) ServiceLocator.getBean("ringSettings")));
            // When several Hub permissions share the key, the first one returned is linked.
            return Sequence.fromIterable(ps).first().getId();
          }
        }
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("The following permission cannot be exported to hub: " + permission.name(), e);
        }
      }
      return null;
    }

    private ServiceClient.PermissionClient getClient() {
      // The client is scoped to the serviceId read from the ringSettings entity on every call.
      return ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().getClient().getPermissionsClient((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "serviceId", String.class, null));
    }

    private PermissionJSON createDto(Permission perm) {
      PermissionJSON permissionDto = new PermissionJSON();
      permissionDto.setName(perm.getVisibleName());
      permissionDto.setDescription(perm.getHumanizedDescription());
      // Key, operation, entity type and global flag are set only here at creation; update never
      // resends them.
      permissionDto.setKey(KEY_PREFIX + perm.name());
      permissionDto.setOperation(perm.getOperation().toString());
      permissionDto.setEntityType(perm.getPersistentClass());
      permissionDto.setGlobal(perm.isGlobal());
      return permissionDto;
    }

    public void update(Permission permission) {
      // Only name and description are sent, so other Hub fields keep the values they were created
      // with.
      PermissionJSON permissionDto = new PermissionJSON();
      permissionDto.setName(permission.getVisibleName());
      permissionDto.setDescription(permission.getHumanizedDescription());

      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getPermissionDAO().update(getAssociatedHubIdOrFail(permission), permissionDto);
    }

    public void remove(Permission permission) {
      // Always throws, whatever the permission.
      throw new UnsupportedOperationException("Hub permission removal from YT side is not supported");
    }

    public boolean isExported(Permission p) {
      // True whenever a Hub id is stored, without asking Hub whether that permission still exists.
      return ((RingSettingsImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("ringSettings"), "RingSettings")).getRingPermissionId(p, ((Entity) ServiceLocator.getBean("ringSettings"))) != null;
    }
  }
}
