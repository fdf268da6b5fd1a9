/*
 * Resolves message ids to text for the current locale, falling back to the default US locale.
 * Messages come from an injected MessagesContainer, which must be set before any lookup. setLocale
 * also needs the injected LocalizationResourceManager and clears its caches when the locale
 * changes. Each lookup tries the current locale and then the default messages, and only a miss in
 * the default step fails: string methods throw, while template methods log.
 */
package jetbrains.mps.internationalization.runtime;

import java.io.IOException;
import java.util.Locale;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  protected static Log log = LogFactory.getLog(Localizer.class);

  /**
   * Starts at the default locale, so lookups work before setLocale is ever called.
   */
  private Locale locale = LocaleUtil.DEFAULT_LOCALE;
  private MessagesContainer myMessagesContainer;
  private LocalizationResourceManager myResourceManager;

  public Localizer() {
  }

  public void setLocale(Locale locale) {
    // A null or unchanged locale is ignored, so caches are cleared only on an actual switch. For
    // example, setting US twice reloads nothing.
    if (locale != null && !locale.equals(this.locale)) {
      this.getResourceManager().reload();
      this.locale = locale;
    }
  }

  public Locale getLocale() {
    return this.locale;
  }

  public Iterable<LocaleEntry> getSupportedLocales() {
    return getMessagesContainer().getSupportedLocales();
  }

  public Iterable<LocaleEntry> getCustomLocales() {
    return getMessagesContainer().getCustomLocales();
  }

  /**
   * Compares the id with the Locale.toString form of each supported entry, such as en_US for
   * Locale.US.
   */
  public LocaleEntry byLocaleId(final String name) {
    return Sequence.fromIterable(getSupportedLocales()).findFirst(new IWhereFilter<LocaleEntry>() {
      public boolean accept(LocaleEntry it) {
        return it.getLocale().toString().equals(name);
      }
    });
  }

  @NotNull
  public String localizedMsg(String id, Object... params) {
    // A null result means the current locale has no entry. The default lookup then either supplies
    // the text or throws, which keeps the NotNull contract.
    String message = getCurrentMessages().getMessage(id, params);
    if (message != null) {
      return message;
    }
    return getDefaultMsg(id, params);
  }

  @NotNull
  public String getMsgInLocale(String id, Locale locale, Object... params) {
    // Uses the same fallback as localizedMsg but for an explicit locale. An unknown locale is
    // already redirected to the default messages inside getMessages.
    String message = getMessages(locale).getMessage(id, params);
    if (message == null) {
      message = getDefaultMsg(id, params);
    }
    return message;
  }

  @NotNull
  public String getDefaultMsg(String id, Object... params) {
    String message = getDefaultMessages().getMessage(id, params);
    if (message == null) {
      throw new RuntimeException("No localized entry with id '" + id + "'.");
    }
    return message;
  }

  public void localizedMsgForTemplateContent(String id, TBuilderContext builderContext, Object... params) {
    // The default messages are tried only when the current locale wrote nothing. A miss in both is
    // logged with a Throwable for the stack trace rather than thrown.
    if (!getCurrentMessages().getMessageForTemplateContent(id, builderContext, params) && !getDefaultMessages().getMessageForTemplateContent(id, builderContext, params)) {
      if (log.isErrorEnabled()) {
        log.error("No localized entry with id '" + id + "'.", new Throwable());
      }
    }
  }
  public void localizedMsgForStatelessTemplateContent(String id, TemplateBuilderContext builderContext, Object... params) {
    // This is the same current-then-default order as above, but for the stateless template
    // builder.
    if (!getCurrentMessages().getMessageForStatelessTemplateContent(id, builderContext, params) && !getDefaultMessages().getMessageForStatelessTemplateContent(id, builderContext, params)) {
      if (log.isErrorEnabled()) {
        log.error("No localized entry with id '" + id + "'.", new Throwable());
      }
    }
  }

  public void reload() {
    try {
      // Any IOException from the container is rethrown as an unchecked exception.
      getMessagesContainer().reload();
    } catch (IOException e) {
      throw new RuntimeException("Cannot reload translations", e);
    }
  }

  @NotNull
  private Messages getMessages(Locale locale) {
    Messages result = getMessagesContainer().getMessages(locale);
    // An unknown locale logs an error and falls back to the default locale's messages. The NotNull
    // result then depends on the container holding those default messages.
    if (result == null) {
      if (log.isErrorEnabled()) {
        log.error("Missing messages container for locale: " + locale);
      }
      return getMessagesContainer().getMessages(LocaleUtil.DEFAULT_LOCALE);
    }
    return result;
  }

  private Messages getCurrentMessages() {
    return this.getMessages(this.locale);
  }

  @NotNull
  private Messages getDefaultMessages() {
    return this.getMessages(LocaleUtil.DEFAULT_LOCALE);
  }

  public MessagesContainer getMessagesContainer() {
    return myMessagesContainer;
  }

  public void setMessagesContainer(MessagesContainer value) {
    myMessagesContainer = value;
  }

  public LocalizationResourceManager getResourceManager() {
    return myResourceManager;
  }

  public void setResourceManager(LocalizationResourceManager value) {
    myResourceManager = value;
  }
}
