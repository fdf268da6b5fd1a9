/*
 * Supplies a string reader only for types assignable to Iterable and returns null for every other
 * type; the reader it builds turns any input string into null.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class FilesStringReaderProvider<T> extends BaseStringReaderProvider<T> {

  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    if (!(Iterable.class.isAssignableFrom(type))) {
      return null;
    }
    return new StringReader() {
      public Object fromString(String s) {
        return null;
      }
    };
  }
}
