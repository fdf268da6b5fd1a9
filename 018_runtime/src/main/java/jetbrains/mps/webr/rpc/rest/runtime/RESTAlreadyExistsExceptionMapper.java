/*
 * Provider that answers a RESTAlreadyExistsException with HTTP 409 Conflict; only the status is
 * chosen here, and the rest comes from BaseExceptionMapper.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

@javax.ws.rs.ext.Provider
public class RESTAlreadyExistsExceptionMapper extends BaseExceptionMapper<RESTAlreadyExistsException> {
  public RESTAlreadyExistsExceptionMapper() {
    super(RESTAlreadyExistsException.class);
  }

  @Override
  public Response.Status getStatus(RESTAlreadyExistsException e) {
    return Response.Status.CONFLICT;
  }
}
