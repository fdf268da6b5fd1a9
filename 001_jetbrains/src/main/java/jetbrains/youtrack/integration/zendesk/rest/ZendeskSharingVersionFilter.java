/*
 * Enforces version 1 of the ticket-sharing protocol on requests and adds the protocol version
 * header to every response. The same instance serves as both the request filter and the response
 * filter.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

public class ZendeskSharingVersionFilter implements ResourceFilter, ContainerRequestFilter, ContainerResponseFilter {
  public ContainerResponseFilter getResponseFilter() {
    return this;
  }

  public ContainerRequestFilter getRequestFilter() {
    return this;
  }

  public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
    // Sets the X-Ticket-Sharing-Version header to NHDProtocol.TICKET_SHARING_VERSION_HEADER_VALUE,
    // replacing any value already present.
    if (response != null) {
      response.getHttpHeaders().put("X-Ticket-Sharing-Version", NHDProtocol.TICKET_SHARING_VERSION_HEADER_VALUE);
    }
    return response;
  }

  public ContainerRequest filter(ContainerRequest request) {
    if (request != null) {
      String value = request.getHeaderValue("X-Ticket-Sharing-Version");
      // A missing header counts as a mismatch, since notEqualsNullSafe(null, "1") is true. So only
      // the exact string "1" passes, and anything else raises PreconditionFailedException.
      if (notEqualsNullSafe(value, "1")) {
        throw new PreconditionFailedException();
      }
    }
    return request;
  }

  private static boolean notEqualsNullSafe(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }
}
