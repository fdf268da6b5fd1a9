/*
 * Jersey string reader provider for Iterable parameter types. For a type that is not Iterable it
 * returns null and so declines it; for an Iterable type the reader it returns gives null for every
 * string.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

public class FilesStringReaderProvider<T> implements StringReaderProvider<T> {
  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    if (!Iterable.class.isAssignableFrom(type))
      return null;
    return new StringReader() {
      public Object fromString(String s) {
        return null;
      }
    };
  }
}
