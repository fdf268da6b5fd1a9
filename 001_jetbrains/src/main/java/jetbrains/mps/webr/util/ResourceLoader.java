/*
 * Lists the class path roots of a URLClassLoader and maps archive files to jar URLs, so each root
 * can be browsed the same way.
 */
package jetbrains.mps.webr.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ArrayList;

/**
 * Answers a class loader's look-up of the empty resource name: the roots of its own class path.
 */
public class ResourceLoader {
  private ResourceLoader() {
  }

  /**
   * Directories are returned as they are; a jar (or zip) is returned as the root of its content,
   * "jar:file:/a.jar!/", so a scan below the root reaches the entries of jars too.
   */
  public static Enumeration<URL> findAllResources(URLClassLoader classLoader) throws MalformedURLException {
    List<URL> roots = new ArrayList<URL>();
    for (URL url : classLoader.getURLs()) {
      String path = url.getPath();
      // Any existing regular file behind a file URL is taken as an archive: file:/lib/a.jar
      // becomes jar:file:/lib/a.jar!/.
      if ("file".equals(url.getProtocol()) && new File(path).isFile()) {
        roots.add(new URL("jar:" + url.toExternalForm() + "!/"));
      } else if (!(path.endsWith(".jar")) && !(path.endsWith(".zip"))) {
        roots.add(url);
      }
    }
    return Collections.enumeration(roots);
  }
}
