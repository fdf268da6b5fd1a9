/*
 * Presents a single CustomFieldType as a FieldTypeInfo, passing the name and presentation straight
 * through to the wrapped type.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverter;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class SimpleFieldTypeInfo implements FieldTypeInfo {
  private CustomFieldType type;

  public SimpleFieldTypeInfo(CustomFieldType type) {
    this.type = type;
  }

  public String getName() {
    return type.getName();
  }

  public String getPresentation() {
    return type.getNamePresentation();
  }

  public CustomFieldType getType() {
    return type;
  }

  /**
   * This kind of type info has no converter, so it returns null.
   */
  public CustomFieldConverter getConverter() {
    return null;
  }

  /**
   * Two instances are equal only when they wrap the very same CustomFieldType object, since they
   * are compared by reference. Any other class, and null, compare unequal.
   */
  public boolean equals(Object that) {
    if (that instanceof SimpleFieldTypeInfo) {
      return ((SimpleFieldTypeInfo)that).type == this.type;
    }
    return false;
  }

  /**
   * Identity conversion: the given values come back as the same Iterable, unchanged.
   */
  public _FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super Iterable<Object>> getValuesConverter() {
    return new _FunctionTypes._return_P1_E0<Iterable<Object>, Iterable<Object>>() {
      public Iterable<Object> invoke(Iterable<Object> it) {
        return it;
      }
    };
  }

}
