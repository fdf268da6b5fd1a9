/*
 * Serves as the root JAX-RS resource at /networkedhelpdesk. Every request first passes the
 * transactional and sharing version filters, and the agreements and tickets paths are each handed
 * to a fresh subresource object.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;

@Path("/networkedhelpdesk")

@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})

@ResourceFilters({TransactionalResourceFilter.class, ZendeskSharingVersionFilter.class})
public class NetworkedhelpdeskResource implements Resource {

  public NetworkedhelpdeskResource() {
  }

  // A bare GET answers 200 OK with an empty body.
  @GET

  public Response get() {
    return Response.ok().build();
  }

  // Creates a new subresource for each request, so no state carries over between calls.
  @Path("/agreements")
  public AgreementsSubresource sub_Agreements() {
    return new AgreementsSubresource();
  }

  @Path("/tickets")
  public TicketsSubresource sub_Tickets() {
    return new TicketsSubresource();
  }
}
