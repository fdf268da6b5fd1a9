/*
 * Builds the list of locales the application offers: a default English entry first, then entries
 * from the first classpath resource named translations/supportedLocales.xml, then, when a system
 * property names a directory, entries from a supportedLocales.xml file inside it. Both XML sources
 * go through one JAXB unmarshaller into a Locales object, and the bundled and custom collections
 * are kept apart so callers can treat them differently. All loading happens once, in the
 * constructor, and any exception there is rethrown wrapped in a RuntimeException. After a full
 * load, both collections become read-only views and are also exposed as one combined sequence.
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class SupportedLocales {

  private final static String BUNDLED_LOCALES_CONFIGURATION_FILE_NAME = "supportedLocales.xml";
  public final static String BUNDLED_LOCALES_RESOURCE_NAME = "translations/" + BUNDLED_LOCALES_CONFIGURATION_FILE_NAME;
  /**
   * Name of the system property holding the custom translations directory path, not the path
   * itself.
   */
  public static final String CUSTOM_TRANSLATIONS_LOCATION = "jetbrains.mps.webr.i18n.custom-translations";
  protected static Log log = LogFactory.getLog(SupportedLocales.class);
  /**
   * Starts as a modifiable list so the constructor can append to it; after a full load it is
   * replaced by a read-only view.
   */
  private Collection<LocaleEntry> data = CollectionSequence.<LocaleEntry>fromCollection(new ArrayList<LocaleEntry>());
  /**
   * Stays null when the property is unset or empty, the directory is missing, or reading the
   * custom file fails.
   */
  private Collection<LocaleEntry> customLocales;
  private Iterable<LocaleEntry> supportedLocales;

  public SupportedLocales() {
    try {
      LocaleEntry defaultLocale = new LocaleEntry();
      defaultLocale.setLocale(LocaleUtil.DEFAULT_LOCALE);
      defaultLocale.setName("English");
      CollectionSequence.<LocaleEntry>fromCollection(data).addElement(defaultLocale);

      // Only the first of possibly several classpath resources with this name is read.
      Resource resource = Sequence.<Resource>fromIterable(Sequence.<Resource>fromArray(ServiceLocator.getResources(BUNDLED_LOCALES_RESOURCE_NAME))).first();
      // Returning here leaves only the default entry in data. Custom translations are never read.
      if (resource == null || !resource.exists()) {
        if (log.isErrorEnabled()) {
          log.error("Cannot load locales configuration. To add locales configuration create file classpath:" + BUNDLED_LOCALES_RESOURCE_NAME);
        }
        supportedLocales = data;
        return;
      }

      JAXBContext jc = JAXBContext.newInstance(jetbrains.mps.internationalization.runtime.LocaleEntry.class, Locales.class);
      Unmarshaller unmarshaller = jc.createUnmarshaller();
      // Bundled entries are appended after the default English entry, so that entry stays first in
      // data.
      CollectionSequence.<LocaleEntry>fromCollection(data).addSequence(CollectionSequence.<LocaleEntry>fromCollection(loadLocalesConfiguration(unmarshaller, resource.getInputStream())));

      // Must run before makeUnmodifiable so that a loaded customLocales collection is wrapped as
      // well.
      this.loadCustomTranslationsConfig(unmarshaller);

      makeUnmodifiable();

      // Bundled entries precede custom ones, and nothing here stops the same locale from appearing
      // in both.
      supportedLocales = CollectionSequence.<LocaleEntry>fromCollection(data).concat(CollectionSequence.<LocaleEntry>fromCollection(customLocales));

    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns quietly, leaving customLocales null, when the property is unset or empty or the
   * directory does not exist; read and parse failures are caught as any Throwable and logged
   * rather than thrown, so the bundled locales still load.
   */
  void loadCustomTranslationsConfig(Unmarshaller unmarshaller) {
    String systemProperty = System.getProperty(CUSTOM_TRANSLATIONS_LOCATION);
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

  /**
   * Reads one XML document from the stream through a StAX reader and returns the entries of its
   * root Locales element; JAXB and XML stream errors propagate to the caller.
   */
  private Collection<LocaleEntry> loadLocalesConfiguration(Unmarshaller unmarshaller, InputStream stream) throws JAXBException, XMLStreamException {
    // external entities are not resolved while reading the configuration
    XMLInputFactory inputFactory = XMLInputFactory.newFactory();
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLStreamReader reader = inputFactory.createXMLStreamReader(stream);
    JAXBElement<Locales> element = unmarshaller.unmarshal(reader, Locales.class);
    Locales locales = element.getValue();
    return locales.getBundledLocales();
  }

  /**
   * The null check covers the case where no custom configuration was loaded.
   */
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
   * Reads the property on every call; if it is unset, new File(null) throws a
   * NullPointerException, so callers need the property to be set.
   */
  File getCustomLocalesLocation() {
    return new File(System.getProperty(CUSTOM_TRANSLATIONS_LOCATION));
  }
}
