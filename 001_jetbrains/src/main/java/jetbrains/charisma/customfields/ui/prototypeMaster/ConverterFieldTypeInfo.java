/*
 * Adapts a CustomFieldConverter into a field type option. The name and presentation come from the
 * converter, and the resulting type is the converter's target type. Converting values is delegated
 * to the converter's getNewValues.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class ConverterFieldTypeInfo implements FieldTypeInfo {
  private CustomFieldConverter converter;

  public ConverterFieldTypeInfo(CustomFieldConverter converter) {
    this.converter = converter;
  }

  public String getName() {
    return converter.getName();
  }

  public String getPresentation() {
    return converter.getPresentation();
  }

  public CustomFieldType getType() {
    return converter.getTo();
  }

  public CustomFieldConverter getConverter(){
    return converter;
  }

  @Override
  public boolean equals(Object that) {
    if (that instanceof ConverterFieldTypeInfo) {
      // Equality is by reference to the wrapped converter, so two wrappers are equal only if they
      // share the same converter object.
      return ((ConverterFieldTypeInfo) that).converter == this.converter;
    }
    return false;
  }

  public _FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super Iterable<Object>> getValuesConverter() {
    return new _FunctionTypes._return_P1_E0<Iterable<Object>, Iterable<Object>>() {
      // Each call hands the old values to the converter and returns the values it produces.
      public Iterable<Object> invoke(Iterable<Object> values) {
        return converter.getNewValues(values);
      }
    };
  }
}
