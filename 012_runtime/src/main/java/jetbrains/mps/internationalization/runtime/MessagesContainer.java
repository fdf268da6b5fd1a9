/*
 * Holds the translated Messages for each Locale, built in two phases under Spring. setMessages
 * stores the default-locale sources and their combined Messages. afterPropertiesSet then loads
 * every other bundled locale from classpath property files under translations, and merges in
 * custom locales read from a directory on disk. A SupportedLocales instance, created with the
 * container, decides which locales exist and where custom files live. getMessages reads from the
 * shared map, and reload builds a fresh map the same way before replacing the field in one
 * assignment.
 */
package jetbrains.mps.internationalization.runtime;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

public class MessagesContainer implements InitializingBean {
  /**
   * Formatted with Locale.toString(), so the German locale gives the prefix translations/de, which
   * is used to pick its property files.
   */
  private static String BUNDLE_RESOURCE_NAME_TEMPLATE = "translations/%s";
  private static String MESSAGES_PATTERN = "translations/**/*.properties";
  protected static Log log = LogFactory.getLog(MessagesContainer.class);

  /**
   * Keyed by Locale. setMessages fills the default locale first, then afterPropertiesSet adds the
   * rest, and reload replaces the whole reference instead of changing this map.
   */
  private Map<Locale, Messages> _messagesMap = MapSequence.fromMap(new HashMap<Locale, Messages>());
  /**
   * Kept so that reload can reload each default source and rebuild the combined default entry from
   * them.
   */
  private List<Messages> defaultMessagesList;
  private SupportedLocales localesContainer = new SupportedLocales();

  public void setMessages(List<Messages> list) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("Loading default locale messages...");
    }
    this.defaultMessagesList = list;
    // Merges all given sources into one Messages for the default locale; calling setMessages again
    // replaces that map entry.
    Messages defaultMessages = new Messages(list, LocaleUtil.DEFAULT_LOCALE);
    MapSequence.fromMap(_messagesMap).put(LocaleUtil.DEFAULT_LOCALE, defaultMessages);
    if (log.isInfoEnabled()) {
      log.info("Loading default locale messages completed");
    }
  }

  /**
   * Spring calls this after the setters, so the default locale is normally already in the map when
   * the other locales are added.
   */
  public void afterPropertiesSet() throws Exception {
    loadSupportedLocalesMessagesToMap(_messagesMap);
  }

  public Iterable<LocaleEntry> getSupportedLocales() {
    return localesContainer.getSupportedLocales();
  }

  /**
   * Locales read from the custom translations directory; null when there are none.
   */
  public Iterable<LocaleEntry> getCustomLocales() {
    return localesContainer.getCustomLocales();
  }

  /**
   * Writes into the map passed in rather than the field, so reload can fill a new map off to the
   * side. Bundled locales are loaded first and custom ones second. A custom locale whose Locale is
   * already present merges its keys into the existing Messages through putAllMessages instead of
   * replacing it.
   */
  public void loadSupportedLocalesMessagesToMap(Map<Locale, Messages> messagesMap) throws IOException {
    Resource[] resources;
    try {
      resources = ServiceLocator.getResources(MESSAGES_PATTERN);
    } catch (IOException ex) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to load translations. No translation will be used in application");
      }
      // With no resources, each bundled locale still gets an entry, backed by empty properties.
      resources = new Resource[0];
    }
    Iterable<Resource> messagesResources = Sequence.fromIterable(Sequence.<Resource>fromArray(resources));

    for (LocaleEntry localeEntry : CollectionSequence.fromCollection(this.localesContainer.getBundledLocales())) {
      // The default locale is skipped because its Messages come from setMessages.
      if (localeEntry.getLocale() == LocaleUtil.DEFAULT_LOCALE) {
        continue;
      }
      if (log.isInfoEnabled()) {
        log.info("Loading messages for language " + localeEntry.getName() + "...");
      }

      Properties localeMessages = loadPropertiesForLocale(localeEntry.getLocale(), messagesResources);
      MapSequence.fromMap(messagesMap).put(localeEntry.getLocale(), new Messages(localeMessages, localeEntry.getLocale()));

      if (log.isInfoEnabled()) {
        log.info("Finished");
      }
    }
    if (log.isInfoEnabled()) {
      log.info("Loading custom locales");
    }
    for (LocaleEntry pair : CollectionSequence.fromCollection(this.localesContainer.getCustomLocales())) {
      if (log.isInfoEnabled()) {
        log.info("Loading custom messages for language " + pair.getName() + "...");
      }
      Properties messagesSource = loadCustomMessages(pair.getLocale());

      Messages messages = MapSequence.fromMap(messagesMap).get(pair.getLocale());
      if (messages == null) {
        if (log.isInfoEnabled()) {
          log.info(pair.getName() + " is new language");
        }
        MapSequence.fromMap(messagesMap).put(pair.getLocale(), new Messages(messagesSource, pair.getLocale()));
      } else {
        if (log.isInfoEnabled()) {
          log.info(pair.getName() + " overrides existing language");
        }
        messages.putAllMessages(new Messages(messagesSource, pair.getLocale()));
      }
    }
    if (log.isInfoEnabled()) {
      log.info("Finished loading custom locales");
    }
  }

  /**
   * Keeps the resources whose URL contains translations/<locale> but not translations/<locale>_.
   * For de, .../translations/de/app.properties is kept and .../translations/de_CH/app.properties
   * is dropped, so a language does not pick up its regional variants. All kept files load into one
   * properties object.
   */
  private DuplicateAwareProperties loadPropertiesForLocale(final Locale locale, Iterable<Resource> resources) throws UnsupportedEncodingException, IOException {
    String resourceNamePrefix = String.format(BUNDLE_RESOURCE_NAME_TEMPLATE, locale.toString());
    DuplicateAwareProperties properties = new DuplicateAwareProperties();

    resources = Sequence.fromIterable(resources).where(new IWhereFilter<Resource>() {
      public boolean accept(Resource it) {
        try {
          String url = it.getURL().toString();
          return url.contains(resourceNamePrefix) && !url.contains(resourceNamePrefix + "_");
        } catch (IOException e) {
          if (log.isErrorEnabled()) {
            log.error("Cannot load translations for locale " + locale + " from file " + it.getFilename(), e);
          }
          // A resource whose URL cannot be read aborts the whole load rather than being skipped.
          throw new RuntimeException(e);
        }
      }
    });

    for (Resource resource : Sequence.fromIterable(resources)) {
      try {
        // Files are read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream)
        // assumes.
        properties.load(new InputStreamReader(resource.getInputStream(), "UTF-8"));
      } catch (LocalizationPropertyIsDuplicatedException e) {
        // A LocalizationPropertyIsDuplicatedException from any file stops loading, with the file
        // name and locale in the message.
        throw new RuntimeException("Problems loading messages from file " + resource.getFilename() + " for locale " + locale, e);
      }
    }
    return properties;
  }

  /**
   * Reads every .properties file in <custom location>/<locale>, for example <dir>/de for German,
   * into one properties object.
   */
  private DuplicateAwareProperties loadCustomMessages(Locale locale) throws IOException {
    DuplicateAwareProperties customMessages = new DuplicateAwareProperties();
    File translationsDirectory = new File(this.localesContainer.getCustomLocalesLocation(), locale.toString());
    File[] messagesFiles = translationsDirectory.listFiles(new FileFilter() {
      public boolean accept(File file) {
        return file.getName().endsWith(".properties");
      }
    });
    // listFiles returns null when the path is missing or is not a directory, and the locale then
    // gets empty custom messages.
    if (messagesFiles == null) {
      return customMessages;
    }
    for (File messagesFile : messagesFiles) {
      try {
        customMessages.load(new InputStreamReader(new FileInputStream(messagesFile), "UTF-8"));
      } catch (LocalizationPropertyIsDuplicatedException e) {
        throw new RuntimeException("Problems loading additional translations from file " + messagesFile.getAbsoluteFile(), e);
      }
    }
    return customMessages;
  }

  public Messages getMessages(Locale locale) {
    return MapSequence.fromMap(_messagesMap).get(locale);
  }

  /**
   * Package-private, and it relies on setMessages having stored defaultMessagesList first. Callers
   * of getMessages keep seeing the old map until the final assignment, because the new map is
   * complete before it replaces the field.
   */
  void reload() throws IOException {
    if (log.isInfoEnabled()) {
      log.info("Reloading Default messages...");
    }
    ListSequence.fromList(this.defaultMessagesList).visitAll(new IVisitor<Messages>() {
      public void visit(Messages it) {
        it.reload();
      }
    });

    Messages defaultMessages = new Messages(this.defaultMessagesList, LocaleUtil.DEFAULT_LOCALE);
    Map<Locale, Messages> messagesMap = MapSequence.fromMap(new HashMap<Locale, Messages>());
    MapSequence.fromMap(messagesMap).put(LocaleUtil.DEFAULT_LOCALE, defaultMessages);
    loadSupportedLocalesMessagesToMap(messagesMap);

    _messagesMap = messagesMap;
  }
}
