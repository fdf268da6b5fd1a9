/*
 * Jersey string reader provider that converts request strings for any type through the
 * typeConvertManager bean. Database entity types are converted inside a transient store session.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.spi.StringReader;
import com.sun.jersey.spi.StringReaderProvider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TypeConverterStringReaderProvider<T> implements StringReaderProvider<T> {
  public StringReader<T> getStringReader(Class<?> type, Type genericType, Annotation[] annotations) {
    // Class.toString adds a kind prefix, so String.class gives "class java.lang.String"; this text
    // is the key passed to the converter.
    final String typeName = type.toString();
    return new StringReader() {
      public Object fromString(String s) {
        if (Entity.class.isAssignableFrom(type)) {
          // Records whether a session was already current; only when none was does the reader
          // abort the session on failure and commit it in the finally block.
          boolean needNewSession = DnqUtils.getCurrentTransientSession() == null;
          final TransientStoreSession session = DnqUtils.beginTransientSession("fromString_0");
          try {
            return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(typeName, s);
          } catch (Throwable ex) {
            if (needNewSession)
              TransientStoreUtil.abort(ex, session);
            // Runtime exceptions propagate unchanged; checked exceptions and errors are wrapped in
            // a RuntimeException.
            if (ex instanceof RuntimeException)
              throw (RuntimeException) ex;
            throw new RuntimeException(ex);
          } finally {
            if (needNewSession)
              TransientStoreUtil.commit(session);
          }
        }
        return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(typeName, s);
      }
    };
  }
}
