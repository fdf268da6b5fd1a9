/*
 * Converts a Float to Integer by rounding up, so 2.1f gives 3 and -2.9f gives -2. The int cast
 * clamps values that are out of range.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter;

public class UpperBoundFloatToIntegerTypeConverter extends SimpleTypeConverter {
  public UpperBoundFloatToIntegerTypeConverter() {
  }

  protected Integer getNewValue(Object value) {
    return (int) Math.ceil(((Float) value).floatValue());
  }
}
