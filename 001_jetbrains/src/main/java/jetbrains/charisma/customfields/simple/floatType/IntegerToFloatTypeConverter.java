/*
 * Converts an Integer field value to Float by widening, so 7 becomes 7.0f; integers above 2^24 can
 * lose precision.
 */
package jetbrains.charisma.customfields.simple.floatType;

import jetbrains.charisma.customfields.simple.common.SimpleTypeConverter;

public class IntegerToFloatTypeConverter extends SimpleTypeConverter {
  public IntegerToFloatTypeConverter() {
  }

  protected Float getNewValue(Object value) {
    return ((Integer) value).floatValue();
  }
}
