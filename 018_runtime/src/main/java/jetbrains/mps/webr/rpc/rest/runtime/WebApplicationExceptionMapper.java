/*
 * Turns a WebApplicationException into a response. If the exception already carries a response
 * with an entity, that response is returned unchanged and logged as an error; otherwise the base
 * mapper's toResponse is used. The status comes from the exception's own response and defaults to
 * 400 Bad Request when there is none.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.spi.factory.ResponseImpl;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.UnmarshalException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@javax.ws.rs.ext.Provider
public class WebApplicationExceptionMapper extends BaseExceptionMapper<WebApplicationException> {
  protected static Log log = LogFactory.getLog(WebApplicationExceptionMapper.class);

  public WebApplicationExceptionMapper() {
    super(WebApplicationException.class);
  }

  @Override
  public Response toResponse(WebApplicationException e) {
    Response response = e.getResponse();
    // A missing response, or one without an entity, is replaced by the base mapper's answer.
    if (response == null || response.getEntity() == null) {
      response = super.toResponse(e);
    } else if (log.isErrorEnabled()) {
      log.error("Exception while processing rest request", e);
    }
    return response;
  }

  @Override
  public Response.StatusType getStatus(WebApplicationException e) {
    return e.getResponse() != null ? statusOf(e.getResponse().getStatus()) : Response.Status.BAD_REQUEST;
  }

  private static Response.StatusType statusOf(int code) {
    // ClientResponse.Status covers the standard codes; any other code falls back to the StatusType
    // from ResponseImpl.toStatusType.
    Response.StatusType known = ClientResponse.Status.fromStatusCode(code);
    return known != null ? known : ResponseImpl.toStatusType(code);
  }

  @Override
  public Object getEntity(WebApplicationException exception) {
    String message;
    // When the body failed to unmarshal, the linked exception's message is preferred if present,
    // otherwise the UnmarshalException's own message; the entity is then a plain String.
    if (exception.getCause() instanceof UnmarshalException) {
      UnmarshalException unmarshalException = (UnmarshalException) exception.getCause();
      Throwable linkedException = unmarshalException.getLinkedException();
      message = (linkedException != null) ? linkedException.getMessage() : unmarshalException.getMessage();
    } else {

      Response.StatusType status = getStatus(exception);
      // If the status is null here, the base entity is used.
      if (status != null) {
        // For example, status 404 gives an ErrorBean with "Not Found" and 404.
        return new ErrorBean(status.getReasonPhrase(), status.getStatusCode());
      } else {
        return super.getEntity(exception);
      }
    }
    return message;
  }
}
