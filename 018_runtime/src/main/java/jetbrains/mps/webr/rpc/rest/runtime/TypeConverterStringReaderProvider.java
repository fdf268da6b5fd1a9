/*
 * Supplies a string reader for any type and delegates each conversion to the typeConvertManager
 * bean with the target class name. The Entity check runs inside the returned reader on each call,
 * not when the reader is built.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class TypeConverterStringReaderProvider<T> extends BaseStringReaderProvider<T> {
  /**
   * Returns a reader for every type. The converter is keyed by the class name, e.g.
   * "java.lang.String", and the bean is fetched on every call.
   */
  public StringReader<T> getStringReader(final Class<?> type, Type genericType, Annotation[] annotations) {
    final String typeName = type.getName();
    return new StringReader() {
      public Object fromString(final String s) {
        // Entity targets are converted inside _Txn.eval, while all other types call the manager
        // directly; the conversion call is the same in both branches.
        if (Entity.class.isAssignableFrom(type)) {
          return _Txn.eval(new _FunctionTypes._return_P0_E0<Object>() {
            public Object invoke() {
              return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(s, typeName);
            }
          });
        }
        return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(s, typeName);
      }
    };
  }
}
