/*
 * Turns a thrown exception of type T into a JAX-RS response. toResponse logs a warning with the
 * current request URI, then assembles the response from the status, headers, entity and tag
 * supplied by overridable hooks. Subclasses must supply getStatus. The default entity is an
 * ErrorBean built from that status's numeric code, so getStatus runs twice per response and should
 * give the same result both times. The class passed to the constructor is only stored and exposed
 * through getMappedExceptionClass.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public abstract class BaseExceptionMapper<T extends Throwable> implements ExceptionMapper<T>, Provider {

  protected static Log log = LogFactory.getLog(BaseExceptionMapper.class);

  private final Class<T> mappedExceptionClass;

  public BaseExceptionMapper(Class<T> mappedExceptionClass) {
    this.mappedExceptionClass = mappedExceptionClass;
  }

  @Override
  public Response toResponse(T exception) {
    if (log.isWarnEnabled()) {
      log.warn("REST exception for URL: " + BaseApplication.getRequest().getRequestURI(), exception);
    }
    Response.ResponseBuilder builder = Response.status(getStatus(exception));
    // Each map entry becomes one header. The default getHeaders returns an empty map, so by
    // default no headers are added.
    for (IMapping<String, Object> key : MapSequence.fromMap(getHeaders(exception))) {
      builder.header(key.key(), key.value());
    }
    // A null entity is skipped, which leaves the response without a body.
    Object entity = getEntity(exception);
    if (entity != null) {
      builder.entity(entity);
    }
    // The tag is set only when non-empty. The default returns null, so no entity tag is sent
    // unless a subclass overrides getTag.
    String tag = getTag();
    if (tag != null && tag.length() > 0) {
      builder.tag(tag);
    }
    return builder.build();
  }

  /**
   * Default implementaion of method returns entity {@code ErrorBean(exception, status)} where status is returned from {@code getStatus()}.
   * 
   * @param exception mapped exception that should be transported to client if exception handler mapped successfully
   * @return entity object that should be marshalled to HTTP body
   */
  public Object getEntity(T exception) {
    // Calls getStatus again rather than reusing the status from toResponse, so subclasses
    // overriding only getStatus still get a matching code in the body.
    return new ErrorBean(exception, getStatus(exception).getStatusCode());
  }

  /**
   * Default implementaion of method returns no additional HTTP headers.
   * 
   * @param exception mapped exception that should be transported to client if exception handler mapped successfully
   * @return headers map
   */
  public Map<String, Object> getHeaders(T exception) {
    return MapSequence.fromMap(new HashMap<String, Object>());
  }

  /**
   * Implemementation of this method must return concrete HTTP status code depending of specified exception instance
   * 
   * @param exception mapped exception that should be transported to client if exception handler mapped successfully
   * @return HTTP response status
   */
  public abstract Response.StatusType getStatus(T exception);

  public String getTag() {
    return null;
  }

  public Class<T> getMappedExceptionClass() {
    return mappedExceptionClass;
  }
}
