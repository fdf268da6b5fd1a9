/*
 * At application start, switches the tracker to the locale named by the system property
 * jetbrains.youtrack.locale, when a supported locale matches it. Each match is translated to
 * through LocalizationController.changeLocale and stored as the application locale. An unsupported
 * value only produces a warning, and an absent property does nothing.
 */
package jetbrains.youtrack.localization.main;

import java.util.Locale;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.AppLifecycleListenerAdapter;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemPropertyLocaleConfigurator extends AppLifecycleListenerAdapter {

  protected static Log log = LogFactory.getLog(SystemPropertyLocaleConfigurator.class);

  @Override
  public void start() {
    // Null when the property is not set, in which case start returns without changes.
    final String localeProperty = System.getProperty("jetbrains.youtrack.locale");
    if (localeProperty != null) {
      Iterable<LocaleEntry> fromProperty =
          Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getSupportedLocales()).where(new IWhereFilter<LocaleEntry>() {
            public boolean accept(LocaleEntry it) {
              // Matches either the locale's toString form ignoring case, such as ru_ru for ru_RU,
              // or a BCP 47 tag such as ru-RU parsed by Locale.forLanguageTag.
              return it.getLocale().toString().equalsIgnoreCase(localeProperty) || it.getLocale().equals(Locale.forLanguageTag(localeProperty));
            }
          });
      // Logging and the locale change happen only when at least one supported locale matches.
      if (Sequence.fromIterable(fromProperty).isNotEmpty()) {
        if (log.isDebugEnabled()) {
          log.debug("Applying locale from system property: " + localeProperty);
        }
        // Each match is passed to changeLocale, then stored as the application locale.
        // changeLocale ignores a match while an earlier translation is still in progress.
        Sequence.fromIterable(fromProperty).visitAll(new IVisitor<LocaleEntry>() {
          public void visit(LocaleEntry it) {
            ((LocalizationController) ServiceLocator.getBean("localizationController")).changeLocale(it.getLocale());
            ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).setLocale(it.getLocale(), (Entity) ServiceLocator.getBean("applicationMetaData"));
          }
        });
      } else {
        // The stored locale is left as it is.
        if (log.isWarnEnabled()) {
          log.warn("Requested locale " + localeProperty + " is not supported and will be ignored");
        }
      }
    }
  }
}
