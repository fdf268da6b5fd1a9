/*
 * Finds the GWT plural rule class for a locale by its class name and instantiates it. It first
 * tries a name suffixed with language and country, then one with the language alone. If neither
 * loads, it falls back to the default US locale. If even that fails, it logs and throws. An
 * instantiation failure is logged and gives null.
 */
package jetbrains.mps.internationalization.runtime;

import com.google.gwt.i18n.client.PluralRule;
import com.google.gwt.i18n.client.impl.plurals.DefaultRule;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocaleUtil {
  public static final Locale DEFAULT_LOCALE = Locale.US;
  protected static Log log = LogFactory.getLog(LocaleUtil.class);

  public static PluralRule getPluralRules(Locale locale) {
    ClassLoader classLoader = LocaleUtil.class.getClassLoader();

    Class<DefaultRule> result;
    try {
      // Both parts are lowercased. For example, Locale.US tries DefaultRule_en_us first and then
      // DefaultRule_en.
      String name = "com.google.gwt.i18n.client.impl.plurals.DefaultRule_" + locale.getLanguage().toLowerCase() + "_" + locale.getCountry().toLowerCase();
      result = (Class<DefaultRule>) classLoader.loadClass(name);
    } catch (ClassNotFoundException ex1) {
      try {
        String name = "com.google.gwt.i18n.client.impl.plurals.DefaultRule_" + locale.getLanguage().toLowerCase();
        result = (Class<DefaultRule>) classLoader.loadClass(name);
      } catch (ClassNotFoundException ex2) {
        // This check stops the fallback from recursing forever. A non-default locale retries once
        // with US, and US itself ends in the exception.
        if (!locale.equals(DEFAULT_LOCALE)) {
          return getPluralRules();
        }

        if (log.isErrorEnabled()) {
          log.error("Plural rules not found for the default locale '" + DEFAULT_LOCALE + "'.");
        }

        throw new RuntimeException("No plural rules class found for the default locale " + DEFAULT_LOCALE);
      }
    }

    try {
      return result.newInstance();
    } catch (InstantiationException e) {
      if (log.isErrorEnabled()) {
        log.error("Can't instantiate plural rules class for locale '" + locale + "'.", e);
      }
    } catch (IllegalAccessException e) {
      if (log.isErrorEnabled()) {
        log.error("Can't access plural rules class for locale '" + locale + "'.", e);
      }
    }
    // Reached only when instantiation failed. Callers then get null, not the default rule.
    return null;
  }

  public static PluralRule getPluralRules() {
    return LocaleUtil.getPluralRules(DEFAULT_LOCALE);
  }
}
