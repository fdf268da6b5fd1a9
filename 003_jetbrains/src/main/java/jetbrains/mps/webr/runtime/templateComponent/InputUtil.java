/*
 * Static helpers that read loosely typed input values.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.Collections;

/**
 * Reads the values templates registered as inputs.
 */
public class InputUtil {
  private InputUtil() {
  }

  /**
   * True for Boolean.TRUE and for the texts "true" and "on".
   */
  public static boolean toBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    // Case is ignored. Null, and any other text such as "1" or "yes", gives false.
    return value != null && ("true".equalsIgnoreCase(value.toString()) || "on".equalsIgnoreCase(value.toString()));
  }

  /**
   * A missing sequence reads as an empty one.
   */
  public static <T> Iterable<T> toSequence(Iterable<T> value) {
    // Lets callers iterate without a null check.
    return value != null ? value : Collections.<T>emptyList();
  }
}
