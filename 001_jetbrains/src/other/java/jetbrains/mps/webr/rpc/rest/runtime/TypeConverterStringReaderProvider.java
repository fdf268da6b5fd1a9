/*
 * Provides a string reader for any parameter type, delegating conversion to the typeConvertManager
 * bean looked up on every call. The type key is Class.toString, for example "class
 * java.lang.String" rather than the bare name.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.spi.StringReader;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class TypeConverterStringReaderProvider<T> extends BaseStringReaderProvider<T> {

  @Override
  public StringReader<T> getStringReader(final Class<?> type, Type genericType, Annotation[] annotations) {
    // Computed once per reader and captured by the anonymous reader for all later conversions.
    final String typeName = type.toString();
    return new StringReader() {
      public Object fromString(final String s) {
        // entity lookups need a transaction
        if (Entity.class.isAssignableFrom(type)) {
          return _Txn.<Object>eval(new _FunctionTypes._return_P0_E0<Object>() {
            public Object invoke() {
              return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(typeName, s);
            }
          });
        } else {
          // Non-entity types convert directly with no transaction around the call.
          return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(typeName, s);
        }
      }
    };
  }
}
