/*
 * Posts an "Updating indexes." status and hands both the old and new locale to the installInLocale
 * method of the state field type bean.
 */
package jetbrains.youtrack.localization.translators;

import java.util.Locale;

import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.main.LocalizationController;

public class GroupStateTranslator implements ITranslator {

  public void toLocale(Locale fromLocale, Locale locale) {
    LocalizationController localizationController = (LocalizationController) ServiceLocator.getBean("localizationController");
    localizationController.setTranslationStatus("Updating indexes.");
    SingleStateFieldType stateFieldType = (SingleStateFieldType) ServiceLocator.getBean("stateFieldType");
    stateFieldType.installInLocale(fromLocale, locale);
  }

  /**
   * Uses the in-memory group ordinal (100), not the persistent-data one.
   */
  public int getOrdinal() {
    return ITranslator.IN_MEMORY_DATA_TRANSLATOR_ORDINAL;
  }

}
