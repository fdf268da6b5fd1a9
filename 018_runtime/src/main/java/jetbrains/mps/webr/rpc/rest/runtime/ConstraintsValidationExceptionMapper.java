/*
 * Maps ConstraintsValidationException to 400 Bad Request with an ErrorBean whose message joins the
 * messages of the exception's integrity-violation causes, one per line.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;

@javax.ws.rs.ext.Provider
public class ConstraintsValidationExceptionMapper extends BaseExceptionMapper<ConstraintsValidationException> {
  public ConstraintsValidationExceptionMapper() {
    super(ConstraintsValidationException.class);
  }

  @Override
  public Response.Status getStatus(ConstraintsValidationException e) {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(ConstraintsValidationException exception) {
    // The argument's static type selects ErrorBean's ConstraintsValidationException constructor.
    return new ErrorBean(exception, Response.Status.BAD_REQUEST.getStatusCode());
  }
}
