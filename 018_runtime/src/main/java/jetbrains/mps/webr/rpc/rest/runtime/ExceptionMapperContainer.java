/*
 * Holds exception mappers keyed by the exception class each one handles, in insertion order.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ext.ExceptionMapper;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class ExceptionMapperContainer {
  private Map<Class, ExceptionMapper> myMappers;

  public ExceptionMapperContainer() {
  }

  /**
   * Plugged mappers are keyed by getMappedExceptionClass; a later plugged mapper for the same
   * class replaces an earlier one. Mappers already present are then copied on top, so they win
   * over plugged ones for the same class.
   */
  public void setPluggedExceptionMappers(List<BaseExceptionMapper> mappers) {
    Map<Class, ExceptionMapper> res = MapSequence.fromMap(new LinkedHashMap<Class, ExceptionMapper>(16, (float)0.75, false));
    for(BaseExceptionMapper mapper : ListSequence.fromList(mappers)) {
      MapSequence.fromMap(res).put(mapper.getMappedExceptionClass(), mapper);
    }
    if(MapSequence.fromMap(getMappers()).isNotEmpty()) {
      MapSequence.fromMap(res).putAll(getMappers());
    }
    setMappers(res);
  }

  public Map<Class, ExceptionMapper> getMappers() {
    return myMappers;
  }

  public void setMappers(Map<Class, ExceptionMapper> value) {
    myMappers = value;
  }
}
