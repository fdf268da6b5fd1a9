/*
 * Template for JAX-RS exception mappers: toResponse logs a warning with the current request URI,
 * then builds the response from hooks that subclasses override, getStatus, getHeaders, getEntity
 * and getTag. The class given to the constructor is what ExceptionMapperContainer uses as the map
 * key.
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

  public Response toResponse(T exception) {
    if(log.isWarnEnabled()) {
      log.warn("REST exception for URL: " + BaseApplication.getRequest().getRequestURI(), exception);
    }

    Response.ResponseBuilder builder = Response.status(getStatus(exception));
    // The default headers map is empty, so nothing is added unless a subclass overrides
    // getHeaders.
    for(IMapping<String, Object> key : MapSequence.fromMap(getHeaders(exception))) {
      builder.header(key.key(), key.value());
    }
    // A null entity leaves the response without a body; the default is an ErrorBean carrying the
    // status code.
    Object entity = getEntity(exception);
    if(entity != null) {
      builder.entity(entity);
    }
    String tag = getTag();
    // A null or empty tag adds no ETag.
    if(tag != null && tag.length() > 0) {
      builder.tag(tag);
    }
    return builder.build();
  }

  public abstract Response.StatusType getStatus(T exception);

  public Map<String, Object> getHeaders(T exception) {
    return MapSequence.fromMap(new HashMap<String, Object>());
  }

  public Object getEntity(T exception) {
    // T is only known as Throwable here, so ErrorBean's Throwable constructor runs for every T; a
    // subclass needing another constructor overrides this method.
    return new ErrorBean(exception, getStatus(exception).getStatusCode());
  }

  public String getTag() {
    return null;
  }

  public Class<T> getMappedExceptionClass() {
    return mappedExceptionClass;
  }
}
