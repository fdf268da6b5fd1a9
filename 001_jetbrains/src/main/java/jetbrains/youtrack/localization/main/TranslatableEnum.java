/*
 * Gives a display text, with or without an explicit locale.
 */
package jetbrains.youtrack.localization.main;

import java.util.Locale;

public interface TranslatableEnum {
  String presentation();

  String presentation(Locale l);
}
