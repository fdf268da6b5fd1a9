/*
 * Catch-all JAX-RS mapper for any Exception: it answers 500 Internal Server Error and logs the
 * exception at error level while building the body, on top of the warning the base mapper logs.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@javax.ws.rs.ext.Provider
public class DefaultExceptionMapper extends BaseExceptionMapper<Exception> {
  protected static Log log = LogFactory.getLog(DefaultExceptionMapper.class);

  public DefaultExceptionMapper() {
    super(Exception.class);
  }

  @Override
  public Response.Status getStatus(Exception e) {
    return Response.Status.INTERNAL_SERVER_ERROR;
  }

  @Override
  public Object getEntity(Exception exception) {
    if(log.isErrorEnabled()) {
      log.error("Exception while processing rest request", exception);
    }
    // The Exception static type selects ErrorBean's Throwable constructor, so the body carries the
    // exception's message.
    return new ErrorBean(exception, getStatus(exception).getStatusCode());
  }
}
