/*
 * Keeps the redirect URIs of the configured service in step with the remote service record.
 * startListening registers this listener on the service DAO and then pulls once for the serviceId
 * in ringSettings. After that, handleUpdated pulls again only for events whose target is that same
 * id. Each pull fetches just the redirect-URI part of the service, copies it into a set and passes
 * the set to ringServiceManager.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

public class ServiceRingEventListener extends FilteringRingEventListener<Service> {

  public void startListening() {
    ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getServiceDAO().addListener(this);
    updateUris((String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "serviceId", String.class, null));
  }

  /**
   * Update events for other services are ignored.
   */
  @Override
  protected void handleUpdated(Event event) {
    if (event.getTargetId().equals(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("ringSettings"), "serviceId", String.class, null))) {
      updateUris(event.getTargetId());
    }
  }

  private void updateUris(final String id) {
    final AuthClientWrapper wrapper = (AuthClientWrapper) ServiceLocator.getBean("ringAuthClient");
    final Service service = wrapper.getAccountsClient().getServiceClient().getService(id, Partial.service(Partial.Service.REDIRECT_URIS));
    service.getRedirectUris();
    final Set<String> uris = new HashSet<String>();
    // A null URI list yields an empty set, and that empty set is still passed to the manager.
    if (service.getRedirectUris() != null) {
      for (String uri : service.getRedirectUris()) {
        SetSequence.fromSet(uris).addElement(uri);
      }
    }
    ((RingServiceManager) ServiceLocator.getBean("ringServiceManager")).updateRedirectUris(uris);
  }
}
