/*
 * Maps message ids to their MessageVariants for one locale and formats messages by id using that
 * locale's plural rule. Translations come from Properties, from merging other instances, or from
 * message files found through ServiceLocator for the default locale. init parses each key into a
 * default, plural-form or exact-value variant and logs malformed or duplicate lines instead of
 * failing. reload rebuilds the map from the stored path and reusable lists and then swaps it in.
 * getMissingMessages lists the translations another instance lacks compared with this one.
 */
package jetbrains.mps.internationalization.runtime;

import com.google.gwt.i18n.client.PluralRule;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

import webr.framework.textBuilder.TBuilderContext;

public class Messages {

  private static String RESOURCE_EXTENSION = ".properties";

  protected static Log log = LogFactory.getLog(Messages.class);

  /**
   * Maps id to variants; reload replaces this reference rather than mutating the map.
   */
  private StringHashMap<MessageVariants> messageVariants;
  private Locale locale;
  private PluralRule pluralRules;
  private String path;
  /**
   * Kept so reload can read the same files again.
   */
  private List<String> reusableMessagesLists;

  public Messages(Properties properties, Locale locale) {
    this.locale = locale;
    this.messageVariants = new StringHashMap<MessageVariants>();
    this.pluralRules = LocaleUtil.getPluralRules(locale);
    init(locale, properties, messageVariants);
  }

  /**
   * Copies map entries by reference, so the MessageVariants objects are shared with the source
   * instances.
   */
  public Messages(List<Messages> list, Locale locale) {
    this.locale = locale;
    this.pluralRules = LocaleUtil.getPluralRules(locale);
    this.messageVariants = new StringHashMap<MessageVariants>();
    ListSequence.fromList(list).visitAll(new IVisitor<Messages>() {
      public void visit(Messages messages) {
        putAllMessages(messages);
      }
    });
  }

  public Messages() {
    this.locale = LocaleUtil.DEFAULT_LOCALE;
    this.messageVariants = new StringHashMap<MessageVariants>();
    this.pluralRules = LocaleUtil.getPluralRules(locale);;
  }

  /**
   * Loads path/messages for the default locale. A duplicated key becomes a RuntimeException naming
   * the default-locale file, while a missing file is only logged by fillProperties.
   */
  public Messages(String path) throws IOException {
    this();

    this.path = path;
    try {
      init(LocaleUtil.DEFAULT_LOCALE, fillProperties(LocaleUtil.DEFAULT_LOCALE, new DuplicateAwareProperties(), path + "/messages"), messageVariants);
    } catch (LocalizationPropertyIsDuplicatedException e) {
      String resourceName = path + "/messages" + "_" + LocaleUtil.DEFAULT_LOCALE + RESOURCE_EXTENSION;
      throw new RuntimeException("Cannot load default translations from path " + resourceName, e);
    }
  }

  /**
   * All listed files load into one DuplicateAwareProperties, and their keys are then added to the
   * existing map. A variant already present for a key is kept, and the new line is logged as a
   * duplicate.
   */
  public void setReusableMessages(List<String> reusableMessagesLists) {
    this.reusableMessagesLists = reusableMessagesLists;
    Properties properties = new DuplicateAwareProperties();
    for (String reusableMessages : this.reusableMessagesLists) {
      try {
        fillProperties(LocaleUtil.DEFAULT_LOCALE, properties, reusableMessages);
      } catch (LocalizationPropertyIsDuplicatedException e) {
        throw new RuntimeException("Cannot load translaions for reusable messages for file " + reusableMessages, e);
      }
    }
    init(LocaleUtil.DEFAULT_LOCALE, properties, messageVariants);
  }

  /**
   * Builds into a fresh map and assigns it only at the end, so lookups keep using the old map
   * while loading runs. Main messages load before reusable ones, so on a clash the main text wins
   * and the reusable line is logged as a duplicate.
   */
  public void reload() {
    StringHashMap<MessageVariants> newMessageVariants = new StringHashMap<MessageVariants>();

    if (this.path != null && this.path.length() > 0) {
      init(LocaleUtil.DEFAULT_LOCALE, fillProperties(LocaleUtil.DEFAULT_LOCALE, new DuplicateAwareProperties(), this.path + "/messages"), newMessageVariants);
    }

    if (ListSequence.fromList(reusableMessagesLists).isNotEmpty()) {
      Properties properties = new DuplicateAwareProperties();
      for (String reusableMessages : this.reusableMessagesLists) {
        try {
          fillProperties(LocaleUtil.DEFAULT_LOCALE, properties, reusableMessages);
        } catch (LocalizationPropertyIsDuplicatedException e) {
          throw new RuntimeException("Cannot load translaions for reusable messages for file " + reusableMessages, e);
        }
      }
      init(LocaleUtil.DEFAULT_LOCALE, properties, newMessageVariants);
    }
    this.messageVariants = newMessageVariants;
  }

  /**
   * Creates and registers an empty MessageVariants the first time a name is seen.
   */
  private MessageVariants getVariants(String name, StringHashMap<MessageVariants> messageVariants) {
    MessageVariants variants = messageVariants.get(name);
    if (variants == null) {
      variants = new MessageVariants();
      messageVariants.put(name, variants);
    }
    return variants;
  }

  void putAllMessages(Messages messages) {
    this.messageVariants.putAll(messages.messageVariants);
  }

  /**
   * Returns null both for an unknown id and when the id has no variant that matches params.
   */
  public String getMessage(String id, Object... params) {
    MessageVariants variants = this.messageVariants.get(id);
    if (variants != null) {
      return variants.getMessage(this.pluralRules, params);
    } else {
      return null;
    }
  }

  /**
   * The boolean reports only whether the id exists; the output goes into builderContext.
   */
  public boolean getMessageForTemplateContent(String id, TBuilderContext builderContext, Object... params) {
    MessageVariants variants = this.messageVariants.get(id);
    if (variants != null) {
      variants.getMessageForTemplateContent(this.pluralRules, builderContext, params);
      return true;
    } else {
      return false;
    }
  }

  public boolean getMessageForStatelessTemplateContent(String id, TemplateBuilderContext builderContext, Object... params) {
    MessageVariants variants = this.messageVariants.get(id);
    if (variants != null) {
      variants.getMessageForStatelessTemplateContent(this.pluralRules, builderContext, params);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Walks this instance's ids and flattens, per id, the names that messages lacks, judged by the
   * plural forms of messages.locale. An id absent from messages gets a null counterpart, so all
   * its translations are reported.
   */
  public Iterable<String> getMissingMessages(final Messages messages) {
    return Sequence.fromClosure(new ISequenceClosure<String>() {
      public Iterable<String> iterable() {
        return new Iterable<String>() {
          public Iterator<String> iterator() {
            return new YieldingIterator<String>() {
              private Iterator<String> keyIterator;
              private Iterator<String> missingMessageIterator;

              protected boolean moveToNext() {
                if (keyIterator == null) {
                  keyIterator = messageVariants.keySet().iterator();
                }
                while (true) {
                  if (missingMessageIterator != null && missingMessageIterator.hasNext()) {
                    this.yield(missingMessageIterator.next());
                    return true;
                  }
                  if (!keyIterator.hasNext()) {
                    return false;
                  }
                  String key = keyIterator.next();
                  missingMessageIterator = Sequence.fromIterable(messageVariants.get(key).getMissingMessagesInLocale(key, messages.messageVariants.get(key), messages.locale)).iterator();
                }
              }
            };
          }
        };
      }
    });
  }

  /**
   * Uses this instance's locale field, not the locale passed to init.
   */
  private void warnDuplicate(String line) {
    if (log.isWarnEnabled()) {
      log.warn("Duplicate property line: '" + line + "' for locale '" + locale + "'.");
    }
  }

  /**
   * The first '[' not preceded by a backslash splits the name from a bracketed selector, which
   * must end the key. A selector starting with \= holds an exact value; any other selector must
   * equal a plural form name of pluralRules. Keys without such a bracket set the default text.
   */
  private void init(Locale locale, Properties properties, StringHashMap<MessageVariants> messageVariants) throws NumberFormatException {
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      String key = (String) entry.getKey();
      String value = (String) entry.getValue();
      String line = key + "=" + value;

      boolean found = false;

      for (int i = 0; i < key.length(); i++) {
        // A '[' after a backslash stays part of the name, and scanning continues.
        if (key.charAt(i) == '[' && (i == 0 || key.charAt(i - 1) != '\\')) {
          found = true;
          String name = key.substring(0, i);
          MessageVariants variants = getVariants(name, messageVariants);

          int cb = key.indexOf(']', i);
          if (cb < 0) {
            if (log.isWarnEnabled()) {
              log.warn("Incorrect translation line '" + line + "'. No closing bracket for parameter.");
            }
            break;
          }

          if (key.length() != cb + 1) {
            if (log.isWarnEnabled()) {
              log.warn("Incorrect translation line '" + line + "'. Expected '" + key + "=<value>'.");
            }
            break;
          }

          // Example: for items[\=12], i is 5 and cb is 10, so the digits are key.substring(8, 10)
          // = 12.
          if (key.substring(i + 1).startsWith("\\=")) {
            Long l = null;

            try {
              l = new Long(key.substring(i + 3, cb));
            } catch (NumberFormatException e) {
              if (log.isWarnEnabled()) {
                log.warn("Incorrect translation line '" + line + "'. Expected '" + key.substring(0, i + 1) + "<integerKey>]=<value>'.", e);
              }
            }

            if (l != null) {
              if (!variants.add(l.longValue(), value)) {
                warnDuplicate(line);
              }
            }
          } else {
            String cardinality = key.substring(i + 1, cb);

            // Index c in this array is the same index that MessageVariants later gets from
            // pluralRules.select, and the array length sizes the plural store.
            PluralRule.PluralForm[] pluralForms = pluralRules.pluralForms();

            boolean cardinalityFound = false;
            for (int c = 0; c < pluralForms.length; c++) {
              if (cardinality.equals(pluralForms[c].getName())) {
                cardinalityFound = true;

                if (!variants.add(c, value, pluralRules.pluralForms().length)) {
                  warnDuplicate(line);
                }
                break;
              }
            }

            if (!cardinalityFound) {
              // Builds the list of valid form names for the warning; substring(3) drops the
              // separator before the first name.
              String plurals = "";
              for (PluralRule.PluralForm p : pluralForms) {
                plurals += "', '" + p.getName();
              }

              if (log.isWarnEnabled()) {
                log.warn("There is no plural identifier '" + cardinality + "' for the locale '" + locale + "'. Use one of the following: " + plurals.substring(3) + ".");
              }
            }
          }
          break;
        }
      }

      // With no unescaped '[', the whole key is a plain id and the value becomes its default text.
      if (!found) {
        if (!getVariants(key, messageVariants).add(value)) {
          warnDuplicate(line);
        }
      }
    }
  }

  /**
   * Load failures are logged and the properties are returned as they are, so callers continue with
   * whatever was read.
   */
  private static Properties fillProperties(Locale locale, Properties properties, String path) {
    try {
      loadProperties(path, locale, properties);
    } catch (IOException exception) {
      if (log.isErrorEnabled()) {
        log.error("Could not load localization file '" + path + "'.", exception);
      }
    }

    return properties;
  }

  /**
   * Tries resourceName_language_country.properties first, for en_US
   * path/messages_en_US.properties, and falls back to resourceName_language.properties
   * (path/messages_en.properties) when the first is absent or does not exist. Only the first
   * resource found is loaded.
   */
  private static void loadProperties(String resourceName, Locale locale, Properties properties) throws IOException {
    Resource[] resource = ServiceLocator.getResources(resourceName + "_" + locale.getLanguage() + "_" + locale.getCountry() + RESOURCE_EXTENSION);
    if (resource == null || Sequence.fromIterable(Sequence.fromArray(resource)).isEmpty() || !resource[0].exists()) {
      resource = ServiceLocator.getResources(resourceName + "_" + locale.getLanguage() + RESOURCE_EXTENSION);

      if (resource == null || Sequence.fromIterable(Sequence.fromArray(resource)).isEmpty()) {
        if (log.isErrorEnabled()) {
          log.error("Cannot load properties from resource " + resourceName + "_" + locale.getLanguage() + RESOURCE_EXTENSION);
        }
        // Nothing was found, so properties is left unchanged.
        return;
      }
    }
    properties.load(resource[0].getInputStream());
  }
}
