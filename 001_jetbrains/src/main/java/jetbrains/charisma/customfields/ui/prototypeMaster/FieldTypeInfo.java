/*
 * Describes one type choice offered when editing a field: its name, display text, custom field
 * type, converter and values converter.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface FieldTypeInfo {
  String getName();

  String getPresentation();

  CustomFieldType getType();

  CustomFieldConverter getConverter();

  _FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super Iterable<Object>> getValuesConverter();
}
