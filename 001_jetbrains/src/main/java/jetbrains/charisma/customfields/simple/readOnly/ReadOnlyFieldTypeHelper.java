/*
 * Only a static helper, as the private constructor stops instances.
 */
package jetbrains.charisma.customfields.simple.readOnly;

/**
 * The text a read-only field stores for a value: several values are joined with ", ".
 */
public class ReadOnlyFieldTypeHelper {
  private ReadOnlyFieldTypeHelper() {
  }

  public static String toString(Object value) {
    // A null value gives null, not an empty string.
    if (value == null) {
      return null;
    }
    if (value instanceof Iterable) {
      StringBuilder sb = new StringBuilder();
      for (Object item : (Iterable<?>) value) {
        // Null items are skipped without adding a separator, so [1, null, 2] becomes "1, 2". An
        // empty iterable gives "". Values that are not iterable use toString.
        if (item == null) {
          continue;
        }
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(item);
      }
      return sb.toString();
    }
    return value.toString();
  }
}
