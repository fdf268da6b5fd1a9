/*
 * Converts a Float to Integer by rounding down, so 2.9f gives 2 and -2.5f gives -3. Values beyond
 * int range clamp to Integer.MAX_VALUE or MIN_VALUE.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter;

public class LowerBoundFloatToIntegerTypeConverter extends SimpleTypeConverter {
  public LowerBoundFloatToIntegerTypeConverter() {
  }

  protected Integer getNewValue(Object value) {
    Double d = Math.floor(((Float) value).floatValue());
    return d.intValue();
  }
}
