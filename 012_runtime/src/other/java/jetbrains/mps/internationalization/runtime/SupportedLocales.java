/*
 * Works out once, at construction, which locales the application offers. These are the default
 * locale named English, then the entries of the classpath file translations/supportedLocales.xml,
 * then optionally the entries from a supportedLocales.xml in the directory named by a system
 * property. Both XML files are unmarshalled with JAXB into Locales. MessagesContainer reads the
 * bundled and custom collections and the custom directory to load message files, and
 * getSupportedLocales joins the bundled and custom entries.
 */
package jetbrains.mps.internationalization.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class SupportedLocales {
  private static final String BUNDLED_LOCALES_CONFIGURATION_FILE_NAME = "supportedLocales.xml";
  public static final String BUNDLED_LOCALES_RESOURCE_NAME = "translations/" + BUNDLED_LOCALES_CONFIGURATION_FILE_NAME;
  /**
   * Name of the system property that holds the path of the custom translations directory.
   */
  public static final String CUSTOM_TRANSLATIONS_LOCATION = "jetbrains.mps.webr.i18n.custom-translations";

  protected static Log log = LogFactory.getLog(SupportedLocales.class);

  /**
   * Starts modifiable so the constructor can add to it, then makeUnmodifiable replaces it with a
   * read-only view.
   */
  private Collection<LocaleEntry> data = CollectionSequence.fromCollection(new ArrayList<LocaleEntry>());
  /**
   * Stays null when the property is unset, the directory is missing or its XML fails to load.
   */
  private Collection<LocaleEntry> customLocales;
  private Iterable<LocaleEntry> supportedLocales;

  public SupportedLocales() {
    //init default locale
    try {
      LocaleEntry defaultLocale = new LocaleEntry();
      defaultLocale.setLocale(LocaleUtil.DEFAULT_LOCALE);
      defaultLocale.setName("English");
      CollectionSequence.fromCollection(data).addElement(defaultLocale);

      Resource resource = Sequence.fromIterable(Sequence.fromArray(ServiceLocator.getResources(BUNDLED_LOCALES_RESOURCE_NAME))).first();
      // Returning here leaves supportedLocales null and leaves data holding only the default
      // entry, not yet wrapped as read-only.
      if (resource == null || !resource.exists()) {
        if (log.isErrorEnabled()) {
          log.error("Cannot load locales configuration. To add locales configuration create file classpath:" + BUNDLED_LOCALES_RESOURCE_NAME);
        }
        return;
      }
      JAXBContext jc = JAXBContext.newInstance(LocaleEntry.class, Locales.class);
      Unmarshaller unmarshaller = jc.createUnmarshaller();
      CollectionSequence.fromCollection(data).addSequence(CollectionSequence.fromCollection(loadLocalesConfiguration(unmarshaller, resource.getInputStream())));
      loadCustomTranslationsConfig(unmarshaller);
      makeUnmodifiable();
      supportedLocales = CollectionSequence.fromCollection(data).concat(CollectionSequence.fromCollection(customLocales));
    } catch (Exception ex) {
      // Any JAXB or IO failure while reading the bundled file makes construction fail.
      throw new RuntimeException(ex);
    }
  }

  void loadCustomTranslationsConfig(Unmarshaller unmarshaller) {
    String systemProperty = System.getProperty(CUSTOM_TRANSLATIONS_LOCATION);
    // An unset or empty property means there are no custom locales, and getCustomLocalesLocation
    // is not reached.
    if (systemProperty == null || systemProperty.length() == 0) {
      return;
    }
    File directory = getCustomLocalesLocation();
    if (!directory.exists()) {
      if (log.isErrorEnabled()) {
        log.error("Directory with name " + systemProperty + "doesn't exists. Cannot load custom translations.");
      }
      return;
    }

    try {
      customLocales = loadLocalesConfiguration(unmarshaller, new FileInputStream(new File(directory, BUNDLED_LOCALES_CONFIGURATION_FILE_NAME)));
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Cannot load custom translations", e);
      }
    }
  }

  private Collection<LocaleEntry> loadLocalesConfiguration(Unmarshaller unmarshaller, InputStream stream) throws JAXBException {
    JAXBElement<Locales> element = unmarshaller.unmarshal(new StreamSource(stream), Locales.class);
    Locales locales = element.getValue();
    // Entries come from Locales.getBundledLocales for both the classpath file and the custom file.
    return locales.getBundledLocales();
  }

  private void makeUnmodifiable() {
    data = Collections.unmodifiableCollection(data);
    if (customLocales != null) {
      customLocales = Collections.unmodifiableCollection(customLocales);
    }
  }

  Collection<LocaleEntry> getBundledLocales() {
    return data;
  }

  Collection<LocaleEntry> getCustomLocales() {
    return customLocales;
  }

  public Iterable<LocaleEntry> getSupportedLocales() {
    return supportedLocales;
  }

  /**
   * Builds the path from the system property on each call. MessagesContainer calls it only for
   * custom locales, and those exist only when the property is set.
   */
  File getCustomLocalesLocation() {
    return new File(System.getProperty(CUSTOM_TRANSLATIONS_LOCATION));
  }

}
