/*
 * Template loader that resolves each template name as a resource of the supplied class loader; a
 * null URL makes FreeMarker treat the template as not found.
 */
package jetbrains.mps.webr.runtime.freemarker;

import freemarker.cache.URLTemplateLoader;

import java.net.URL;

public class ClasspathTemplateLoader extends URLTemplateLoader {
 private ClassLoader myClassLoader = null;

 public ClasspathTemplateLoader(ClassLoader classloader) {
  myClassLoader = classloader;
 }

 protected URL getURL(String name) {
  return myClassLoader.getResource(name);
 }
}
