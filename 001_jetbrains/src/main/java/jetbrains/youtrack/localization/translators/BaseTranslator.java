/*
 * Resolves localization ids to text through the "localizer" bean, which is fetched from
 * ServiceLocator on every call. getInLocale asks for an explicit locale. getCurrentValue uses
 * localizedMsg with no locale and trims the result.
 */
package jetbrains.youtrack.localization.translators;

import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public abstract class BaseTranslator {
  public BaseTranslator() {
  }

  public String getInLocale(String id, Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale(id, locale, new Object[0]);
  }

  public String getCurrentValue(String id) {
    String value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(id, new Object[0]);
    // A null message is passed back as null, so callers must handle null.
    value = (value == null ? null : value.trim());
    return value;
  }
}
