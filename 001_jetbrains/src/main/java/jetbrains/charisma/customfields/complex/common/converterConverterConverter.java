/*
 * Converts between CustomFieldConverter objects and their names. It accepts any type assignable to
 * CustomFieldConverter, writes a converter as its name, and reads a name back by searching the
 * "customFieldConverters" bean's list for a converter with that name.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.NullConvertException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class converterConverterConverter implements jetbrains.mps.webr.runtime.converter.TypeConverter {
  public boolean accepts(String typeName) {
    try {
      // Uses the thread's context class loader, and any failure, such as an unknown class name,
      // means the type is not accepted rather than an error.
      Class<?> clazz = Class.forName(typeName, true, Thread.currentThread().getContextClassLoader());
      return CustomFieldConverter.class.isAssignableFrom(clazz);
    } catch (Exception e) {
      return false;
    }
  }

  public String toString(Object value) {
    CustomFieldConverter fieldConverter = (CustomFieldConverter)value;
    return fieldConverter.getName();
  }

  public Object fromString(String typeName, final String valueAsString) {
    // Null input is rejected with NullConvertException instead of being looked up.
    if (valueAsString == null) {
      throw new NullConvertException(typeName);
    }
    final String val;
    val = valueAsString;
    // The first converter whose name equals the string is returned, so if names repeat, the
    // earlier one in the list wins.
    return ListSequence.fromList((((CustomFieldConverters)ServiceLocator.getBean("customFieldConverters")))
      .getConverters()).findFirst(new IWhereFilter<CustomFieldConverter>() {
        public boolean accept(CustomFieldConverter it) {
          return equalsNullSafe(it.getName(), val);
        }
      });
  }

  private static boolean equalsNullSafe(Object left, Object right) {
    // Two nulls count as equal, while a null on only one side does not.
    return (left != null ? left.equals(right) : left == right);
  }
}
