/*
 * Provider that answers an UnauthorizedException with HTTP 401 Unauthorized; only the status is
 * chosen here, and the rest comes from BaseExceptionMapper.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

@javax.ws.rs.ext.Provider
public class UnauthorizedExceptionMapper extends BaseExceptionMapper<UnauthorizedException> {
  public UnauthorizedExceptionMapper() {
    super(UnauthorizedException.class);
  }

  @Override
  public Response.Status getStatus(UnauthorizedException e) {
    return Response.Status.UNAUTHORIZED;
  }
}
