/*
 * A property validation error that reports forbidden characters found in a value and keeps the raw
 * forbidden-character string for callers.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;

public class BadCharsException extends SimplePropertyValidationException {
  private String restrictedChars;

  public BadCharsException(TransientEntity issue, final String id, final String title, final String restricted) {
    super(buildMessage(title, restricted), buildMessage(title, restricted), issue, id);
    restrictedChars = restricted;
  }

  public String getRestrictedChars() {
    return restrictedChars;
  }

  /**
   * For example, title "Name" and restricted "/:" give: Name shouldn't contain characters "/",
   * ":".
   */
  private static String buildMessage(final String title, final String restrictedChars) {
    StringBuilder builder = new StringBuilder();
    builder.append(title);
    builder.append(" shouldn't contain character");
    // The plural "s" is added only for two or more characters, so a single character gives
    // "character".
    if (restrictedChars.length() > 1) {
      builder.append('s');
    }
    builder.append(' ');

    for (int i = 0; i < restrictedChars.length(); i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append('"').append(restrictedChars.charAt(i)).append('"');
    }
    return builder.toString();
  }
}
