/*
 * Exports OpenId provider URL entities to Hub as OpenId auth modules when permission management is
 * enabled; otherwise get returns a base-class instance. The exporting add names the module after
 * the URL and takes its disabled state from the global openIdSettings bean. It then creates the
 * module and stores the Hub id on the entity. Update and remove throw, and isExported treats every
 * entity as exported while OpenId is globally disabled.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Any OpenId settings config changes -> Hub
 */
public class OpenIdRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {
  /**
   * Shared singletons chosen by get.
   */
  private static OpenIdRingSyncAdapter DO_NOTHING = new OpenIdRingSyncAdapter();
  private static OpenIdRingSyncAdapter EXPORT_TO_RING = new OpenIdRingSyncAdapter.ExternalHubSyncAdapter();

  protected static Log log = LogFactory.getLog(OpenIdRingSyncAdapter.class);

  public OpenIdRingSyncAdapter() {
  }

  public static OpenIdRingSyncAdapter get() {
    // Evaluated on every call.
    boolean exportToRing = isPermissionManagementEnabled();
    return exportToRing ? EXPORT_TO_RING : DO_NOTHING;
  }

  private static class ExternalHubSyncAdapter extends OpenIdRingSyncAdapter {
    public ExternalHubSyncAdapter() {
    }

    @Override
    public String add(Entity url) {
      OpenidauthmoduleJSON json = new OpenidauthmoduleJSON();
      // Example: a URL value X gives the module name "YouTrack Open Id X".
      json.setName("YouTrack Open Id " + ((String) PrimitiveAssociationSemantics.get(url, "url", String.class, null)));
      json.setUrl((String) PrimitiveAssociationSemantics.get(url, "url", String.class, null));
      // The enabled state comes from the global openIdSettings entity, not the URL entity, and is
      // inverted into Hub's disabled flag at creation time.
      json.setDisabled(!((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("openIdSettings"), "enabled", Boolean.class, null)));

      AuthModule ringModule = (AuthModule) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getAuthModuleDAO().create(json);
      String ringId = ringModule.getId();
      // Storing the id makes isExported report true for this entity.
      this.setAssociatedHubId(url, ringId);
      if(OpenIdRingSyncAdapter.log.isDebugEnabled()) {
        OpenIdRingSyncAdapter.log.debug("Exported OpenId settings as Hub auth module. Url: " + PrimitiveAssociationSemantics.get(url, "url", String.class, null) + " Hub id: " + ringId);
      }

      return ringId;
    }

    @Override
    public void update(Entity settings) {
      // Callers get UnsupportedOperationException; only add reaches Hub.
      throw new UnsupportedOperationException("OpenId settings update from YT side is not supported when integrated with Hub");
    }

    @Override
    public void remove(Entity settings) {
      throw new UnsupportedOperationException("OpenId server settings update from YT side is not supported when integrated with Hub");
    }

    /**
     * With OpenId disabled, settings count as exported; otherwise they need an associated Hub id.
     */
    @Override
    public boolean isExported(Entity settings) {
      // Example: global enabled false gives true whatever the id; enabled true with no stored id
      // gives false.
      return !((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("openIdSettings"), "enabled", Boolean.class, null)) || isNotEmpty(this.getAssociatedHubId(settings));
    }

    /**
     * Both null and "" count as empty.
     */
    public static boolean isNotEmpty(String value) {
      return (value != null) && (value.length() > 0);
    }
  }
}
