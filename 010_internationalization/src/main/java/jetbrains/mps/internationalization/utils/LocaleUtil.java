/*
 * Classifies plural count keys, where the named ids "other" and "one" and any integer count, and
 * formats them for output; the default locale is US.
 */
package jetbrains.mps.internationalization.utils;

import java.util.Locale;

public class LocaleUtil {

  private final static String[] PLURAL_IDS = {"other", "one"};
  public final static Locale DEFAULT_LOCALE = Locale.US;

  public static boolean isCountParameter(String count) {
    for (String id : PLURAL_IDS) {
      if (id.equals(count)) {
        return true;
      }
    }
    // Parsing as a decimal long accepts "5" or "-3" but throws for "1.5", an empty string, null or
    // a value beyond the long range, giving false.
    try {
      new Long(count);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static String getPresentationOfCountParameter(String count) {
    for (String id : PLURAL_IDS) {
      if (id.equals(count)) {
        return count;
      }
    }
    // A numeric count gets a backslash-equals prefix, so "5" becomes \=5, while named ids pass
    // through unchanged.
    return "\\=" + count;
  }
}
