/*
 * Turns an UnprocessableEntityException thrown by the ticket resource into a response with
 * ResponseStatus.UNPROCESSABLE_ENTITY, and the base mapper handles the rest.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import jetbrains.mps.webr.rpc.rest.runtime.BaseExceptionMapper;

@Provider
public class UnprocessableentityExceptionMapper extends BaseExceptionMapper<UnprocessableEntityException> {
  public UnprocessableentityExceptionMapper() {
    super(UnprocessableEntityException.class);
  }

  @Override
  public Response.StatusType getStatus(UnprocessableEntityException exception) {
    return ResponseStatus.UNPROCESSABLE_ENTITY;
  }
}
