/*
 * Value wrapper that applies another wrapper to each element of an iterable.
 */
package jetbrains.jetpass.dao.remote.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps every element of an iterable value with the element wrapper.
 */
public class RemoteIterableWrapper<T> implements RemoteValueWrapper<Iterable<T>> {
  private final RemoteValueWrapper<T> elementWrapper;

  public RemoteIterableWrapper(RemoteValueWrapper<T> elementWrapper) {
    this.elementWrapper = elementWrapper;
  }

  public Iterable<T> wrap(Object value) {
    if (value == null) {
      return null;
    }
    // Fills a fresh list eagerly, in source order. Null elements still go to the element wrapper,
    // and a null value yields null rather than an empty list.
    List<T> result = new ArrayList<T>();
    for (Object element : (Iterable<?>) value) {
      result.add(elementWrapper.wrap(element));
    }
    return result;
  }
}
