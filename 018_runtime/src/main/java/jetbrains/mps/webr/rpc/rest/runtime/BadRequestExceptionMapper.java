/*
 * JAX-RS provider that maps any BadRequestException to 400 Bad Request, reusing the base mapper's
 * warning log and ErrorBean body.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

@javax.ws.rs.ext.Provider
public class BadRequestExceptionMapper extends BaseExceptionMapper<BadRequestException> {
  public BadRequestExceptionMapper() {
    super(BadRequestException.class);
  }

  @Override
  public Response.Status getStatus(BadRequestException e) {
    return Response.Status.BAD_REQUEST;
  }
}
