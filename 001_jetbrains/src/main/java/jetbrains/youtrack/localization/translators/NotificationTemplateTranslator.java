/*
 * Points notification templates at the new locale by setting it on two shared beans: the
 * locale-switching predefined template loader and the default Freemarker notification
 * configuration. Both keep the locale as their own state after this returns. fromLocale is
 * ignored.
 */
package jetbrains.youtrack.localization.translators;

import java.util.Locale;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.main.LocalizationController;
import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration;
import jetbrains.youtrack.notifications.controller.LocaleSwitchingPredefinedTemplateLoaders;

public class NotificationTemplateTranslator implements ITranslator {

  public NotificationTemplateTranslator() {
  }

  public void toLocale(Locale fromLocale, Locale locale) {
    LocalizationController localizationController = (LocalizationController) ServiceLocator.getBean("localizationController");
    localizationController.setTranslationStatus("Processing notification templates.");
    LocaleSwitchingPredefinedTemplateLoaders templateLoader = (LocaleSwitchingPredefinedTemplateLoaders)ServiceLocator.getBean("localeSwitchingTemplateLoader");
    // The loader and the configuration are both given the same target locale, so the two beans
    // agree once this method returns.
    templateLoader.setLocale(locale);
    FreemarkerConfiguration cfg = (FreemarkerConfiguration) ServiceLocator.getBean("defaultNotificationTemplateConfiguration");
    cfg.setLocale(locale);
  }

  /**
   * Uses the persistent-data ordinal (50) although it changes only bean state.
   */
  public int getOrdinal() {
    return ITranslator.PERSISTENT_DATA_TRANSLATOR_ORDINAL;
  }

}
