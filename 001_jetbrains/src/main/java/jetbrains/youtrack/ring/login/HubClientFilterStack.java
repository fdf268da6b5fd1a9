/*
 * Runs every registered HubClientFilter on an outgoing Jersey request, in insertion order, and
 * then hands the request to the next filter in the chain. The copy-on-write list lets filters be
 * added or removed while requests are being handled.
 */
package jetbrains.youtrack.ring.login;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HubClientFilterStack extends ClientFilter {
  /**
   * Iteration works on a snapshot, so an add or remove during handle affects only later requests.
   */
  private List<HubClientFilter> filters = new CopyOnWriteArrayList<>();

  public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
    // The HubClientFilter calls return nothing that is used here, so the response always comes
    // from getNext().
    for (HubClientFilter filter : filters) {
      filter.handle(request);
    }
    return getNext().handle(request);
  }

  public void addFilter(HubClientFilter filter) {
    filters.add(filter);
  }

  public void removeFilter(HubClientFilter filter) {
    filters.remove(filter);
  }
}
