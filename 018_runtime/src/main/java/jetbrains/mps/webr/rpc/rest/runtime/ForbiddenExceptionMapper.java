/*
 * Provider that answers a ForbiddenException with HTTP 403 Forbidden; only the status is chosen
 * here, and the rest comes from BaseExceptionMapper.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

@javax.ws.rs.ext.Provider
public class ForbiddenExceptionMapper extends BaseExceptionMapper<ForbiddenException> {
  public ForbiddenExceptionMapper() {
    super(ForbiddenException.class);
  }

  @Override
  public Response.Status getStatus(ForbiddenException e) {
    return Response.Status.FORBIDDEN;
  }
}
