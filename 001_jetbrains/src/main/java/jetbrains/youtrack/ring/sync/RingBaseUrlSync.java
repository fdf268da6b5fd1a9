/*
 * Watches the notificationsConfig entity and reacts only when its baseUrl changes. The change
 * triggers ringServiceManager.updateService(null) and, for an embedded Hub, rewrites the redirect
 * URIs and home URL of the Hub service fetched by a fixed id. startListening and stop attach and
 * detach the same adapter instance.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.pojo.api.ServiceImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

public class RingBaseUrlSync extends AppLifecycleListenerAdapter {

  /**
   * Fixed id of the Hub service record whose redirect URIs are rewritten.
   */
  private static String HUB_SERVICE_ID = "0-0-0-0-0";

  private EntityAdapter<Entity> adapter = new EntityAdapter<Entity>() {

    @Override
    public void updatedSync(Entity old, Entity current) {
      // Changes are checked on the old transient entity; edits to other fields trigger nothing.
      if (EntityOperations.hasChanges(((TransientEntity) old), "baseUrl")) {
        ((RingServiceManager) ServiceLocator.getBean("ringServiceManager")).updateService(null);
        if (RingSettingsImpl.isEmbeddedHub()) {
          // Old value is read from the old entity and new value from the current one, so the stale
          // redirect can be removed.
          updateHubService((String) PrimitiveAssociationSemantics.get(old, "baseUrl", String.class, null), (String) PrimitiveAssociationSemantics.get(current, "baseUrl", String.class, null));
        }
      }
    }


    // Builds a new redirect set from the service's current URIs, removes the old base's Hub URL
    // and adds the new one.
    private void updateHubService(String oldUrl, String newUrl) {

      Service service = (Service) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().get(RingBaseUrlSync.HUB_SERVICE_ID);
      ServiceImpl updatedService = new ServiceImpl();

      // A TreeSet drops duplicates and sorts: URIs [A/hub, old/hub] with old base "old" and new
      // base "new" become [A/hub, new/hub].
      Set<String> redirectUris = new TreeSet<String>();
      for (String url : service.getRedirectUris()) {
        redirectUris.add(url);
      }
      if (oldUrl != null) {
        redirectUris.remove(getHubRedirectUrl(oldUrl));
      }
      if (newUrl != null) {
        redirectUris.add(getHubRedirectUrl(newUrl));
      }

      // The update DTO carries only redirect URIs, home URL and, when embedded, the name.
      updatedService.setRedirectUris(new ArrayList<String>(redirectUris));
      updatedService.setHomeUrl(getHubRedirectUrl(newUrl));
      if (RingSettingsImpl.isEmbeddedHub()) {
        updatedService.setName("YouTrack Administration");
      }
      ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().update(service.getId(), updatedService);

    }

    public String getHubRedirectUrl(String base) {
      // Plain concatenation: base B yields B + "/hub", so removal only matches a URI built from
      // the same base string.
      return base + "/hub";
    }

  };

  public RingBaseUrlSync() {

  }

  public void startListening() {
    // Registers the same adapter instance that stop removes, so both must refer to this field.
    EventsMultiplexer.getInstance().addListener(((Entity) ServiceLocator.getBean("notificationsConfig")), adapter);
  }

  public void stop() {
    EventsMultiplexer.removeListenerSafe(((Entity) ServiceLocator.getBean("notificationsConfig")), adapter);
  }
}
