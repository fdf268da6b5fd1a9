/*
 * Turns a ParamException into a response. If it wraps another cause, the mapper registered for
 * that cause's class in the ExceptionMapperContainer builds the whole response. Otherwise the base
 * mapper answers with 400 Bad Request and a ParamErrorBean body. setMapperContainer must be called
 * before a wrapped exception arrives, because the container is read without a null check.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.ParamException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.mps.internal.collections.runtime.MapSequence;

@javax.ws.rs.ext.Provider
public class ParamExceptionMapper extends BaseExceptionMapper<ParamException> {
  private ExceptionMapperContainer myMapperContainer;

  public ParamExceptionMapper() {
    super(ParamException.class);
  }

  @Override
  public Response toResponse(ParamException exception) {
    Throwable throwable = exception.getCause();
    // Skips a cause that points back to the exception itself, so it is never dispatched as its own
    // cause.
    if (throwable != null && throwable != exception) {
      // The lookup uses the cause's exact runtime class, so a subclass of a registered exception
      // finds no mapper and falls through to the 400 answer.
      ExceptionMapper mapper = (ExceptionMapper) MapSequence.fromMap(getMapperContainer().getMappers()).get(throwable.getClass());
      if (mapper != null) {
        return mapper.toResponse(throwable);
      }
    }
    return super.toResponse(exception);
  }

  @Override
  public Response.Status getStatus(ParamException e) {
    return Response.Status.BAD_REQUEST;
  }

  @Override
  public Object getEntity(ParamException exception) {
    return new ParamErrorBean(exception);
  }

  private ExceptionMapperContainer getMapperContainer() {
    return this.myMapperContainer;
  }

  public void setMapperContainer(ExceptionMapperContainer value) {
    this.myMapperContainer = value;
  }
}
