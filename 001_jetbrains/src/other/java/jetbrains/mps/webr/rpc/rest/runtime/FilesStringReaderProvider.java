/*
 * Supplies a string reader only for parameter types assignable to Iterable, and that reader turns
 * every string into null. For any other type it returns null, leaving the type to other providers.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class FilesStringReaderProvider<T> extends BaseStringReaderProvider<T> {

  @Override
  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    if (!(Iterable.class.isAssignableFrom(type))) {
      return null;
    }
    return new StringReader() {
      public Object fromString(String value) {
        return null;
      }
    };
  }
}
