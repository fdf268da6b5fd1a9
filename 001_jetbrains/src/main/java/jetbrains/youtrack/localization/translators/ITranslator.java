/*
 * Defines one step of switching the application locale, with ordinal constants that group steps as
 * persistent data, in-memory data or after-change work.
 */
package jetbrains.youtrack.localization.translators;

import java.util.Locale;

public interface ITranslator {
  public static final int PERSISTENT_DATA_TRANSLATOR_ORDINAL = 50;
  public static final int IN_MEMORY_DATA_TRANSLATOR_ORDINAL = 100;
  public static final int AFTER_CHANGING_LOCALE_TRANSLATOR_ORDINAL = 200;

  public void toLocale(Locale fromLocale, Locale locale);
  public int getOrdinal();
}
