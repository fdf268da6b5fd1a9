/*
 * Contract for code that acts on an outgoing Jersey ClientRequest.
 */
package jetbrains.youtrack.ring.login;

import com.sun.jersey.api.client.ClientRequest;

public interface HubClientFilter {

  void handle(final ClientRequest clientRequest);
}
