/*
 * Looks up FreeMarker templates by asking a list of loaders in turn and taking the first that
 * finds the id. A found source is wrapped with the loader that produced it, so modification time
 * and reader requests go back to that same loader. Plain content lookup walks the same list.
 * setLoaders must be called before any lookup, since the array is null until then.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class CascadeTemplateLoader implements TemplateLoader, ContentLoader {
  /**
   * Order sets priority: an earlier loader wins over a later one for the same id.
   */
  private TemplateLoader[] loaders;

  public void setLoaders(Iterable<TemplateLoader> loaders) {
    this.loaders = Sequence.fromIterable(loaders).toGenericArray(TemplateLoader.class);
  }

  /**
   * Returns null when no loader knows the id, which FreeMarker treats as template not found.
   */
  public Object findTemplateSource(String id) throws IOException {
    for (int i = 0; i < loaders.length; i++) {
      TemplateLoader loader = loaders[i];
      Object source = loader.findTemplateSource(id);
      if (source != null) {
        return new Source(source, loader);
      }
    }
    return null;
  }

  /**
   * Accepts only objects returned by findTemplateSource here; anything else fails the cast.
   */
  public long getLastModified(Object object) {
    return ((Source) object).getLastModified();
  }

  public Reader getReader(Object object, String charset) throws IOException {
    return ((Source) object).getReader(charset);
  }

  public void closeTemplateSource(Object object) throws IOException {

  }

  public String loadContent(String id, String encoding) throws IOException {
    for (int i = 0; i < loaders.length; i++) {
      TemplateLoader loader = loaders[i];
      // Loaders that do not implement ContentLoader are skipped, and a null result falls through
      // to the next loader.
      if (loader instanceof ContentLoader) {
        ContentLoader contentloader = (ContentLoader) loaders[i];
        String content = contentloader.loadContent(id, encoding);
        if (content != null) {
          return content;
        }
      }
    }
    return null;
  }


  private static class Source {
    private Object source;
    private TemplateLoader loader;

    private Source(Object source, TemplateLoader loader) {
      this.source = source;
      this.loader = loader;
    }

    public long getLastModified() {
      return loader.getLastModified(source);
    }

    public Reader getReader(String charset) throws IOException {
      return loader.getReader(source, charset);
    }

    public void close() throws IOException {
      loader.closeTemplateSource(source);
    }

    /**
     * Two wrappers are equal only when the same loader returned equal inner sources.
     */
    public boolean equals(Object object) {
      if (object instanceof Source) {
        Source us = (Source) object;
        return us.loader.equals(loader) && us.source.equals(source);
      }
      return false;
    }

    public int hashCode() {
      return loader.hashCode() + 31 * source.hashCode();
    }
  }
}
