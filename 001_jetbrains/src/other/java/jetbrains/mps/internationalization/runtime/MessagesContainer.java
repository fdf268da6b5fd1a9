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
  protected static Log log = LogFactory.getLog(MessagesContainer.class);
  private static String MESSAGES_PATTERN = "translations/**/*.properties";
  private static String BUNDLE_RESOURCE_NAME_TEMPLATE = "translations/%s";

  private Map<Locale, Messages> _messagesMap = MapSequence.fromMap(new HashMap<Locale, Messages>());
  /**
   * Kept so reload can reload each source and rebuild the default Messages from them.
   */
  private List<Messages> defaultMessagesList;
  private SupportedLocales localesContainer;

  public MessagesContainer() {
    this.localesContainer = new SupportedLocales();
  }

  /**
   * Spring sets this property before calling afterPropertiesSet, so the default entry is already
   * in the map when custom locales look for an existing entry to merge into.
   */
  public void setMessages(List<Messages> messages) throws IOException{
    if (log.isInfoEnabled()) {
      log.info("Loading default locale messages...");
    }
    this.defaultMessagesList = messages;
    Messages defaultMessages = new Messages(messages, LocaleUtil.DEFAULT_LOCALE);
    MapSequence.fromMap(this._messagesMap).put(LocaleUtil.DEFAULT_LOCALE, defaultMessages);
    if (log.isInfoEnabled()) {
      log.info("Loading default locale messages completed");
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    loadSupportedLocalesMessagesToMap(this._messagesMap);
  }

  public Iterable<LocaleEntry> getSupportedLocales() {
    return this.localesContainer.getSupportedLocales();
  }

  /**
   * Fills the given map rather than the field, so reload can populate a fresh map before swapping
   * it in. Bundled locales are put first and custom ones afterwards, so custom translations extend
   * bundled ones instead of being overwritten by them.
   */
  public void loadSupportedLocalesMessagesToMap(Map<Locale, Messages> messagesMap) throws IOException {
    Resource[] resourcesArray;
    try {
      resourcesArray = ServiceLocator.getResources(MESSAGES_PATTERN);
    } catch (IOException ex) {
      if (log.isWarnEnabled()) {
        log.warn("Failed to load messages resources", ex);
      }
      // A failed lookup is logged and treated as no resources, so each bundled locale then gets an
      // empty property set.
      resourcesArray = new Resource[0];
    }
    Iterable<Resource> messagesResources = Sequence.fromArray(resourcesArray);

    //load bundled languages
    for (LocaleEntry localeEntry : CollectionSequence.fromCollection(localesContainer.getBundledLocales())) {
      // Reference comparison: skips the entry SupportedLocales created with this same constant,
      // whose messages come from setMessages.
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

    //load custom languages
    if (log.isInfoEnabled()) {
      log.info("Loading custom locales");
    }
    for (LocaleEntry pair : CollectionSequence.fromCollection(localesContainer.getCustomLocales())) {

      if (log.isInfoEnabled()) {
        log.info("Loading custom messages for language " + pair.getName() + "...");
      }

      final Properties messagesSource = loadCustomMessages(pair.getLocale());
      // An existing entry gets the custom messages merged in through putAllMessages; otherwise the
      // custom files become the locale's only source. For example, a custom de folder adds to
      // bundled German, while a custom locale missing from the bundled list is inserted as new.
      final Messages messages = MapSequence.fromMap(messagesMap).get(pair.getLocale());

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
   * Collects into one property set every resource whose URL contains translations/<locale> but not
   * translations/<locale>_. For locale de, a URL ending in translations/de/messages.properties is
   * accepted while one under translations/de_CH is rejected, which keeps regional variants out of
   * the base language.
   */
  private DuplicateAwareProperties loadPropertiesForLocale(final Locale locale, Iterable<Resource> messagesResources) throws UnsupportedEncodingException, IOException {
    final String resourceNamePrefix = String.format(BUNDLE_RESOURCE_NAME_TEMPLATE, locale.toString());
    DuplicateAwareProperties properties = new DuplicateAwareProperties();

    messagesResources = Sequence.fromIterable(messagesResources).where(new IWhereFilter<Resource>() {
      public boolean accept(Resource it) {
        try {
          String url = it.getURL().toString();
          return url.contains(resourceNamePrefix) && !url.contains(resourceNamePrefix + "_");
        } catch (IOException e) {
          if(MessagesContainer.log.isErrorEnabled()) {
            MessagesContainer.log.error("Cannot load translations for locale " + locale + " from file " + it.getFilename(), e);
          }
          // A URL that cannot be resolved aborts the whole load instead of being skipped.
          throw new RuntimeException(e);
        }
      }
    });

    for (Resource messagesResource : Sequence.fromIterable(messagesResources)) {
      try {
        // Files are decoded as UTF-8 and accumulated; when load reports a duplicated property,
        // loading stops with a RuntimeException naming the file and locale.
        properties.load(new InputStreamReader(messagesResource.getInputStream(), "UTF-8"));
      } catch (LocalizationPropertyIsDuplicatedException e) {
        throw new RuntimeException("Problems loading messages from file " + messagesResource.getFilename() + " for locale " + locale, e);
      }
    }

    return properties;
  }

  private DuplicateAwareProperties loadCustomMessages(Locale locale) throws IOException {
    DuplicateAwareProperties customMessages = new DuplicateAwareProperties();

    // Custom files sit under the custom translations directory, in a subfolder named by
    // locale.toString(), for example de_CH.
    final File translationsDirectory = new File(localesContainer.getCustomLocalesLocation(), locale.toString());
    File[] files = translationsDirectory.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.getName().endsWith(".properties");
      }
    });
    // listFiles returns null when the folder is missing or is not a directory, which yields an
    // empty property set.
    if (files == null) {
      return customMessages;
    }

    for (File messagesFile : files) {
      try {
        customMessages.load(new InputStreamReader(new FileInputStream(messagesFile), "UTF-8"));
      } catch (LocalizationPropertyIsDuplicatedException e) {
        throw new RuntimeException("Problems loading additional translations from file " + messagesFile.getAbsoluteFile(), e);
      }
    }
    return customMessages;
  }

  /**
   * Returns null for a locale that was not loaded; no fallback to the default locale is made here.
   */
  public Messages getMessages(Locale locale) {
    return MapSequence.fromMap(this._messagesMap).get(locale);
  }

  /**
   * Reloads each default source, then builds and fills a new map before assigning the field, so
   * getMessages keeps serving the old map until the rebuild finishes; an exception partway through
   * leaves the old map in place.
   */
  void reload() throws IOException {
    if (log.isInfoEnabled()) {
      log.info("Reloading Default messages...");
    }
    ListSequence.fromList(defaultMessagesList).visitAll(new IVisitor<Messages>() {
      public void visit(Messages it) {
        it.reload();
      }
    });
    Messages defaultMessages = new Messages(defaultMessagesList, LocaleUtil.DEFAULT_LOCALE);
    Map<Locale, Messages> messagesMap = MapSequence.fromMap(new HashMap<Locale, Messages>());
    MapSequence.fromMap(messagesMap).put(LocaleUtil.DEFAULT_LOCALE, defaultMessages);
    loadSupportedLocalesMessagesToMap(messagesMap);
    this._messagesMap = messagesMap;
  }
}
