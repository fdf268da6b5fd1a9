/*
 * Answers a LogicException with HTTP 400 Bad Request. The body is an ErrorBean built from the
 * exception and the code taken from getStatus, so body and status agree on 400.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

@javax.ws.rs.ext.Provider
public class LogicExceptionMapper extends BaseExceptionMapper<LogicException> {
  public LogicExceptionMapper() {
    super(LogicException.class);
  }

  @Override
  public Response.Status getStatus(LogicException e) {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(LogicException exception) {
    return new ErrorBean(exception, getStatus(exception).getStatusCode());
  }
}
