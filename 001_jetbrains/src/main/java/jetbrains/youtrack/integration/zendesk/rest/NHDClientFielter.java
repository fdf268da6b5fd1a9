/*
 * Jersey client filter that adds an X-Ticket-Sharing-Version header carrying
 * NHDProtocol.TICKET_SHARING_VERSION to each request it handles, then passes the request on down
 * the filter chain.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

public class NHDClientFielter extends ClientFilter {

  public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
    // add appends rather than replaces, so a header already on the request would be joined by this
    // one.
    request.getHeaders().add("X-Ticket-Sharing-Version", NHDProtocol.TICKET_SHARING_VERSION);
    return this.getNext().handle(request);
  }
}
