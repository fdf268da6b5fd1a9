/*
 * Holds one compiled pattern matching any single-line string that contains "/bookmarklet/".
 */
package jetbrains.charisma.user;

import java.util.regex.Pattern;

public class _PrecompiledPatterns {
  public static final Pattern REGEXP0 = Pattern.compile("(?:(?:(?:.)*)(?:/bookmarklet/))(?:(?:.)*)", 0);
}
