/*
 * Provider that answers a RESTNotFoundException with HTTP 404 Not Found; only the status is chosen
 * here, and the rest comes from BaseExceptionMapper.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

@javax.ws.rs.ext.Provider
public class RESTNotFoundExceptionMapper extends BaseExceptionMapper<RESTNotFoundException> {
  public RESTNotFoundExceptionMapper() {
    super(RESTNotFoundException.class);
  }

  @Override
  public Response.Status getStatus(RESTNotFoundException e) {
    return Response.Status.NOT_FOUND;
  }
}
