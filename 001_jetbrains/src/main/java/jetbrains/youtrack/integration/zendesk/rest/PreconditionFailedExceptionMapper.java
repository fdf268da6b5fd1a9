/*
 * JAX-RS provider that maps PreconditionFailedException to an HTTP 412 status through the base
 * mapper's status hook.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.webr.rpc.rest.runtime.BaseExceptionMapper;

@Provider
public class PreconditionFailedExceptionMapper extends BaseExceptionMapper<PreconditionFailedException> {
  public PreconditionFailedExceptionMapper() {
    super(PreconditionFailedException.class);
  }

  @Override
  public Response.StatusType getStatus(PreconditionFailedException exception) {
    return Response.Status.PRECONDITION_FAILED;
  }
}
