/*
 * Passes the old and new locale to installInLocale on the single-user field type bean. Unlike most
 * sibling translators, it posts no translation status.
 */
package jetbrains.youtrack.localization.translators;

import java.util.Locale;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class MeMyTranslator implements ITranslator {

  public void toLocale(Locale fromLocale, Locale locale) {
    SingleUserFieldType singleUserFieldType = (SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType");
    singleUserFieldType.installInLocale(fromLocale, locale);
  }

  public int getOrdinal() {
    return ITranslator.IN_MEMORY_DATA_TRANSLATOR_ORDINAL;
  }

}
