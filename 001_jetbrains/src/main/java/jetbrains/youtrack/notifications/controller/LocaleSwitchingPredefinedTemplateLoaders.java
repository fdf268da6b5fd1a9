/*
 * Template and content loader that delegates to a localized predefined loader for the current
 * locale. Per-locale loaders are created lazily and cached for reuse. For the default locale no
 * delegate is used, so no template or content is found through this loader.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;

public class LocaleSwitchingPredefinedTemplateLoaders implements TemplateLoader, ContentLoader {
  /**
   * Grows by one loader per distinct non-default locale passed to setLocale, and entries are never
   * removed.
   */
  private Map<Locale, LocalizedPredefinedTemplateLoader> loaders = MapSequence.fromMap(new HashMap<Locale, LocalizedPredefinedTemplateLoader>());
  private LocalizedPredefinedTemplateLoader current;

  public LocaleSwitchingPredefinedTemplateLoaders() {
    super();
    setLocale(ApplicationMetaDataImpl.getLocale());
  }

  private LocalizedPredefinedTemplateLoader getLoader(Locale locale) {
    LocalizedPredefinedTemplateLoader loader = MapSequence.fromMap(loaders).get(locale);
    if (loader == null) {
      loader = new LocalizedPredefinedTemplateLoader(locale);
      MapSequence.fromMap(loaders).put(locale, loader);
    }
    return loader;
  }

  public void setLocale(Locale locale) {
    // The check compares references, so only the DEFAULT_LOCALE constant itself clears the
    // delegate. An equal but separate Locale object gets a cached loader instead.
    if (locale == LocaleUtil.DEFAULT_LOCALE) {
      current = null;
    } else {
      current = getLoader(locale);
    }
  }

  @Override
  public Object findTemplateSource(String id) throws IOException {
    return current == null ? null : current.findTemplateSource(id);
  }

  @Override
  public long getLastModified(Object object) {
    // No null check here, unlike in findTemplateSource. FreeMarker calls this only with a source
    // returned earlier, which requires a non-null current.
    return current.getLastModified(object);
  }

  @Override
  public Reader getReader(Object object, String charset) throws IOException {
    return current.getReader(object, charset);
  }

  @Override
  public void closeTemplateSource(Object object) throws IOException {
  }

  @Override
  public String loadContent(String id, String encoding) throws IOException {
    return current == null ? null : current.loadContent(id, encoding);
  }
}
