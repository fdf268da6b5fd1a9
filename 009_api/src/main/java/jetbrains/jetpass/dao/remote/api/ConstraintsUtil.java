/*
 * Static argument checks that throw IllegalArgumentException.
 */
package jetbrains.jetpass.dao.remote.api;

public class ConstraintsUtil {

  private ConstraintsUtil() {
  }

  public static void checkNotEmptyId(String id) {
    checkNotEmpty(id, "Id");
  }

  public static void checkNotEmpty(String value, String name) {
    // Null and zero-length strings fail, while whitespace such as " " passes.
    if (value == null || value.length() == 0) {
      throw new IllegalArgumentException(name + " should not be empty");
    }
  }
}
