/*
 * Turns a FailedDependencyException thrown by a resource into a text/plain response with status
 * code 424 and the exception's message as body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class FailedDependencyExceptionMapper implements ExceptionMapper<FailedDependencyException> {
  public Response toResponse(FailedDependencyException e) {
    return Response.status(Response.Status.fromStatusCode(424)).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
  }
}
