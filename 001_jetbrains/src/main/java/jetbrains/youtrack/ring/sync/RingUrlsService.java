/*
 * Caches the URLs of the services registered in the hub, plus the hub URL from settings.
 * updateRingServices pages through the hub's service list with the authenticated client and swaps
 * in a new set after every page has been read. init runs that update inside a transaction when
 * integration is enabled. getServices returns an empty set whenever integration is off, whatever
 * the cache holds.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.ring.login.AuthClientWrapper;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

public class RingUrlsService {
  private static final Set<String> EMPTY = SetSequence.fromSet(new HashSet<String>());
  private Set<String> values = EMPTY;

  public Iterable<String> getServices() {
    if (!(RingSettingsImpl.isIntegrationEnabled())) {
      return EMPTY;
    }
    return values;
  }

  public void updateRingServices() {
    ServiceClient serviceClient = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getAccountsClient().getServiceClient();
    int position = 0;
    // Seeds the set with the hub URL from settings. The HashSet drops URLs that repeat across
    // pages.
    Set<String> urls = SetSequence.fromSetAndArray(new HashSet<String>(), (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "url", String.class, null));
    while (true) {
      // Each request skips the items already read, and only the URL field is fetched. For example,
      // pages of 100, 100, 37 and 0 items are requested with skip 0, 100, 200 and 237, and the
      // loop ends at the first empty page.
      ServiceClient.Page result = serviceClient.getServicePage(ServiceClient.filter().skip(position), Partial.service(Partial.Service.URL));
      List<ServiceJSON> items = result.getItems();
      for (ServiceJSON item : ListSequence.fromList(items)) {
        SetSequence.fromSet(urls).addElement(item.getUrl());
      }
      int size = items.size();
      if (size == 0) {
        break;
      }
      position += size;
    }
    // Assigned only after every page has been read, so an exception partway through keeps the
    // previous values.
    this.values = urls;
  }

  public void init() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (RingSettingsImpl.isIntegrationEnabled()) {
          updateRingServices();
        }
      }
    });

  }
}
