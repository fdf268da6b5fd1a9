/*
 * Serves notification templates bundled as resources for one locale, keyed by file name. The
 * constructor resolves the locale's resource pattern once and fills a name-to-resource map. Every
 * later lookup only reads that map, so resources added afterwards are not seen. FreeMarker lookups
 * and plain content loading share the same map.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

public class LocalizedPredefinedTemplateLoader implements TemplateLoader, ContentLoader {
  private static final String TEMPLATES_PATTERN = "translations/%s/notification_templates/*.ftl";
  protected static Log log = LogFactory.getLog(LocalizedPredefinedTemplateLoader.class);
  /**
   * Keys are bare file names, so an id must match the file name exactly, without any directory
   * part.
   */
  private Map<String, Resource> resourcesMap = MapSequence.fromMap(new HashMap<String, Resource>());

  public LocalizedPredefinedTemplateLoader() {
    this(LocaleUtil.DEFAULT_LOCALE);
  }

  public LocalizedPredefinedTemplateLoader(Locale locale) {
    String resourcesPattern = String.format(TEMPLATES_PATTERN, locale.toString());
    try {
      fillResourcesMap(Sequence.fromArray(ServiceLocator.getResources(resourcesPattern)));
    } catch (IOException ioe) {
      if (log.isErrorEnabled()) {
        log.error("Could not get resources for " + locale + " locale", ioe);
      }
    }
  }

  private void fillResourcesMap(Iterable<Resource> resources) {
    Sequence.fromIterable(resources).visitAll(new IVisitor<Resource>() {
      public void visit(Resource resource) {
        // If two resources share a file name, only the last one visited is kept.
        MapSequence.fromMap(resourcesMap).put(resource.getFilename(), resource);
      }
    });
  }


  public Object findTemplateSource(String id) throws IOException {
    return MapSequence.fromMap(resourcesMap).get(id);
  }

  public long getLastModified(Object object) {
    try {
      return ((Resource) object).lastModified();
    } catch (IOException ioe) {
      // -1 marks an unknown modification time when the resource cannot report one.
      return -1;
    }
  }

  public Reader getReader(Object object, String charset) throws IOException {
    // The charset is applied here, and the returned reader wraps the resource's input stream.
    return new InputStreamReader(((Resource) object).getInputStream(), charset);
  }

  public void closeTemplateSource(Object object) throws IOException {

  }

  public String loadContent(String id, String encoding) throws IOException {
    Resource resource = MapSequence.fromMap(resourcesMap).get(id);
    if (resource == null) {
      return null;
    }
    // Reads the whole resource into one string using the given encoding.
    return IOUtils.toString(resource.getInputStream(), encoding);
  }

}
