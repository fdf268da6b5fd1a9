/*
 * Converts a Float to Integer with Math.round, which rounds halves up: 2.5f gives 3, -2.5f gives
 * -2 and NaN gives 0.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter;

public class RoundFloatToIntegerTypeConverter extends SimpleTypeConverter {
  public RoundFloatToIntegerTypeConverter() {
  }

  protected Integer getNewValue(Object value) {
    return Math.round(((Float) value).floatValue());
  }
}
