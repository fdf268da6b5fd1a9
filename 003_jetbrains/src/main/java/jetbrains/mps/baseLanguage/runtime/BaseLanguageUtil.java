/*
 * Casts an object to the given class, or yields null when it is null or not an instance.
 */
package jetbrains.mps.baseLanguage.runtime;

public class BaseLanguageUtil {
  public BaseLanguageUtil() {
  }

  public static <T> T as(Object item, Class<T> type) {
    return type.isInstance(item) ? (T) item : null;
  }
}
