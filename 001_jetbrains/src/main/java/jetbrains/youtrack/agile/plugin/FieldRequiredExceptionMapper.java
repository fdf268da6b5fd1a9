/*
 * Turns a FieldRequiredException thrown while serving a REST request into an HTTP 412 Precondition
 * Failed response. The response body is a FieldRequiredErrorBean built from the exception.
 */
package jetbrains.youtrack.agile.plugin;

import javax.ws.rs.core.Response;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.mps.webr.rpc.rest.runtime.BaseExceptionMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldRequiredExceptionMapper extends BaseExceptionMapper<FieldRequiredException> {
  protected static Log log = LogFactory.getLog(FieldRequiredExceptionMapper.class);

  public FieldRequiredExceptionMapper() {
    super(FieldRequiredException.class);
  }

  @Override
  public Response.Status getStatus(FieldRequiredException e) {
    return Response.Status.PRECONDITION_FAILED;
  }

  @Override
  public Object getEntity(FieldRequiredException _exception) {
    // When error-level logging is enabled, the exception is logged with its stack trace before the
    // body is built.
    if (log.isErrorEnabled()) {
      log.error("FieldRequiredException while processing rest request", _exception);
    }
    return new FieldRequiredErrorBean(_exception);
  }
}
