/*
 * Converts between field-type descriptors and their names for the web runtime's type conversion.
 * toString writes a descriptor's name, and fromString rebuilds one by looking the name up first
 * among custom field types, then among custom field converters. Both registries come from the
 * service locator on each call.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.TypeConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class FieldTypeInfoTypeConverter implements TypeConverter {
  public FieldTypeInfoTypeConverter() {
  }

  public boolean accepts(String string) {
    try {
      // The class is loaded and initialized through the context class loader, and any throwable
      // (unknown class, linkage error) counts as not accepted.
      Class clazz = Class.forName(string, true, Thread.currentThread().getContextClassLoader());
      return FieldTypeInfo.class.isAssignableFrom(clazz);
    } catch (Throwable e) {
      return false;
    }
  }

  public String toString(Object object) {
    // The argument must be a FieldTypeInfo, or the cast throws.
    return ((FieldTypeInfo) object).getName();
  }

  /**
   * typeName is ignored, and matching is on exact, case-sensitive name equality.
   */
  public Object fromString(String typeName, final String valueAsString) {
    CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
      public boolean accept(CustomFieldType it) {
        return it.getName().equals(valueAsString);
      }
    }).first();
    if (type != null) {
      return new SimpleFieldTypeInfo(type);
    }
    // Converters are searched only when no field type matched, so a field type shadows a converter
    // with the same name.
    CustomFieldConverter converter = ListSequence.fromList(((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).getConverters()).where(new IWhereFilter<CustomFieldConverter>() {
      public boolean accept(CustomFieldConverter it) {
        return it.getName().equals(valueAsString);
      }
    }).first();
    if (converter != null) {
      return new ConverterFieldTypeInfo(converter);
    }
    // Neither registry has this name.
    return null;
  }
}
