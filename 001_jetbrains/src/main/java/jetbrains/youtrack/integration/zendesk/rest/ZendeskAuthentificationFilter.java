/*
 * Checks the X-Ticket-Sharing-Token header before a resource method runs, and filters only
 * requests, never responses. The token must have the form uuid:accessKey, and some agreement must
 * hold both values.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;

import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ZendeskAuthentificationFilter implements ResourceFilter, ContainerRequestFilter {
  public ContainerResponseFilter getResponseFilter() {
    return null;
  }

  public ContainerRequestFilter getRequestFilter() {
    return this;
  }

  public ContainerRequest filter(ContainerRequest request) {
    String authentificationToken = request.getHeaderValue("X-Ticket-Sharing-Token");
    // A missing header raises AuthentificationException, while a header that is present but
    // invalid raises ForbiddenException.
    if (authentificationToken == null) {
      throw new AuthentificationException();
    }
    String[] parts = authentificationToken.split(":");
    // For example, "abc:key" passes this check, while "abc:key:x" (three parts) and "abc:" (the
    // trailing empty part is dropped, leaving one) are rejected.
    if (parts.length != 2) {
      throw new ForbiddenException();
    }

    if (QueryOperations.isEmpty(QueryOperations.query(null,
        "Agreement",
        new And(new PropertyEqual("uuid", parts[0]), new PropertyEqual("accessKey", parts[1])))
    )) {
      throw new ForbiddenException();
    }
    return request;
  }
}
