/*
 * Picks how captcha settings are synced. get returns an exporting variant when
 * isPermissionManagementEnabled is true, and otherwise a plain instance whose add returns null and
 * whose update and remove do nothing. The exporting variant's add looks up an auth module by a
 * fixed name, stores that module's id on the config and pushes the captcha settings to it. Its
 * update pushes the same settings to the stored id and fails when none is stored, and its remove
 * always throws.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

public class CaptchaConfigRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {

  /**
   * Both instances are created once with the class and shared, while get checks the flag again on
   * every call.
   */
  private static CaptchaConfigRingSyncAdapter DO_NOTHING = new CaptchaConfigRingSyncAdapter();
  private static CaptchaConfigRingSyncAdapter EXPORT_INTO_RING = new ExternalHubSyncAdapter();

  public static CaptchaConfigRingSyncAdapter get() {
    return isPermissionManagementEnabled() ? EXPORT_INTO_RING : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends CaptchaConfigRingSyncAdapter {

    public String add(final Entity config) {
      AuthClientWrapper wrapper = (AuthClientWrapper) ServiceLocator.getBean("ringAuthClient");
      // The module is found by name rather than created, so add links the config to an existing
      // remote module.
      AuthModule module = wrapper.getAccountsClientWithLongTimeouts().getAuthModuleClient().getAuthModuleByName("Hub", null);
      String ringId = module.getId();
      // The id is stored before the remote update, so the config counts as exported even if the
      // update call then fails.
      setAssociatedHubId(config, ringId);
      this.updateHubCoreAuthModule(config, ringId);
      return ringId;
    }

    public void update(final Entity config) {
      this.updateHubCoreAuthModule(config, getAssociatedHubIdOrFail(config));
    }

    private void updateHubCoreAuthModule(final Entity config, final String ringId) {
      // A fresh module object is filled with only the three captcha fields before it is sent to
      // updateAuthModule.
      CoreauthmoduleJSON module = new CoreauthmoduleJSON();
      module.setCaptchaEnabled((Boolean) PrimitiveAssociationSemantics.get(config, "enabled", Boolean.class, null));
      module.setCaptchaPrivateKey((String) PrimitiveAssociationSemantics.get(config, "privateKey", String.class, null));
      module.setCaptchaPublicKey((String) PrimitiveAssociationSemantics.get(config, "publicKey", String.class, null));
      ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getAccountsClientWithLongTimeouts().getAuthModuleClient().updateAuthModule(ringId, module);
    }

    public void remove(final Entity config) {
      throw new UnsupportedOperationException("Captcha config settings cannot be removed");
    }

  }
}
