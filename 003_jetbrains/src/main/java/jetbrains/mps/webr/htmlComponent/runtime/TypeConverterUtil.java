/*
 * Turns a value into text through the typeConvertManager bean.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The string form of a value, as written into component attributes such as _valueId.
 */
public class TypeConverterUtil {
  private TypeConverterUtil() {
  }

  public static <T> String toString(T value) {
    // The bean is looked up on every call and not cached, so the Spring context must already be
    // up.
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value);
  }
}
