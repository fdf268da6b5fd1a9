/*
 * Builds English plural forms, first from a small dictionary of irregular words and then from
 * suffix rules. format inserts a count and either the singular noun or its first plural into a
 * format string.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

@Deprecated
public class PluralUtil {
  private static final Map<String, String[]> DICTIONARY = MapSequence.fromMapAndKeysArray(new HashMap<String, String[]>(), new String[]{"my", "me", "child", "man", "woman"}).withValues(new String[][]{{"my"}, {"me"}, {"children"}, {"men"}, {"women"}});
  @Deprecated
  public PluralUtil() {
    super();
  }
  public static String[] getPlurals(String word) {
    if (word == null) {
      return null;
    }
    String[] res = MapSequence.fromMap(DICTIONARY).get(word);
    if (res != null) {
      return res;
    }
    // For example, "city" becomes "cities".
    if (word.endsWith("y")) {
      return new String[]{word.substring(0, word.length() - 1) + "ies"};
    }
    if (!((word.endsWith("ex") || word.endsWith("ix")))) {
      // Words already ending in "ices" or "ies" are returned unchanged.
      if (!((word.endsWith("ices") || word.endsWith("ies")))) {
        if (word.endsWith("is")) {
          // For example, "axis" becomes "axes".
          return new String[]{word.substring(0, word.length() - 2) + "es"};
        }
        if (word.endsWith("s")) {
          return new String[]{word + "es"};
        }
        return new String[]{word + "s"};
      } else {
        return new String[]{word};
      }
    }
    // Reached only for "ex" and "ix" endings; "index" gives "indices" and then "indexes", and
    // format uses the first.
    return new String[]{word.substring(0, word.length() - 2) + "ices", word + "es"};
  }

  public static String format(String format, int count, String noun) {
    // A count of exactly 1 keeps the noun; every other count, including 0, uses the first plural.
    // The count and the noun are passed to the format string in that order, e.g. "%d %s".
    String pluralized = (count == 1 ? noun : getPlurals(noun)[0]);
    return String.format(format, count, pluralized);
  }
}
