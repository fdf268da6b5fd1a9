/*
 * Maps WebApplicationException to a response. If the exception already carries a response with a
 * body, that response is logged at error level and returned as is; otherwise the base class builds
 * one. The status comes from the carried response's code, or 400 when the exception has no
 * response. The entity is chosen by the cause, as described in getEntity.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.UnmarshalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Provider
public class WebApplicationExceptionMapper extends BaseExceptionMapper<WebApplicationException> {

  /**
   * Hides the base logger for this class's own error message. The warning in the base toResponse
   * still uses BaseExceptionMapper's logger, because static fields resolve where they are
   * declared.
   */
  protected static Log log = LogFactory.getLog(WebApplicationExceptionMapper.class);

  public WebApplicationExceptionMapper() {
    super(WebApplicationException.class);
  }

  @Override
  public Response toResponse(WebApplicationException e) {
    Response response = e.getResponse();
    if (response != null && response.getEntity() != null) {
      if (log.isErrorEnabled()) {
        log.error("Exception while processing rest request", e);
      }
    } else {
      response = super.toResponse(e);
    }
    return response;
  }

  @Override
  public Response.Status getStatus(WebApplicationException e) {
    // For example, a carried 404 maps to NOT_FOUND. Codes not listed in Response.Status make
    // fromStatusCode return null.
    return (e.getResponse() != null ? Response.Status.fromStatusCode(e.getResponse().getStatus()) : Response.Status.BAD_REQUEST);
  }

  @Override
  public Object getEntity(WebApplicationException exception) {
    Object message;
    // For a JAXB unmarshalling failure the body is a plain message string, not a bean. The linked
    // exception's message is preferred because it holds the underlying parse error.
    if (exception.getCause() instanceof UnmarshalException) {
      UnmarshalException unmarshalException = (UnmarshalException) exception.getCause();
      Throwable linkedException = unmarshalException.getLinkedException();
      if (linkedException != null) {
        message = linkedException.getMessage();
      } else {
        message = unmarshalException.getMessage();
      }
    } else {
      Response.Status status = getStatus(exception);
      if (status != null) {
        // Builds the body from the reason phrase, for example "Bad Request" with 400, instead of
        // the exception itself.
        message = new ErrorBean(status.getReasonPhrase(), status.getStatusCode());
      } else {
        message = super.getEntity(exception);
      }
    }
    return message;
  }
}
