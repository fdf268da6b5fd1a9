/*
 * Opens a class-path resource by name and exposes its stream, name, modification time and
 * existence. When the URL is not an archive, it first tries to read the file directly, so
 * lastModified and exists reflect the real file. If the URL is an archive, or file access fails,
 * it falls back to the class loader's stream and reports the resource as present with time 0. The
 * stream is opened in the constructor and released by close.
 */
package jetbrains.mps.webr.runtime.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceWrapper {
  private static Log log = LogFactory.getLog(ResourceWrapper.class);

  private final InputStream stream;
  private final String name;
  private final File file;

  ResourceWrapper(ClassLoader cl, String fileName) throws UnsupportedEncodingException, IllegalArgumentException, FileNotFoundException {
    // Class loader lookups take names without a leading slash, so "/web/a.html" becomes
    // "web/a.html".
    if (fileName != null && fileName.startsWith("/")) {
      fileName = fileName.substring(1);
    }
    URL url = cl.getResource(fileName);
    if (url != null) {
      File resourceFile = null;
      InputStream resourceStream = null;
      if (!ServletUtil.isJarURL(url)) {
        try {
          resourceFile = new File(url.toURI());
          resourceStream = new FileInputStream(resourceFile);
        } catch (URISyntaxException e) {
          log.warn("Can't convert to uri [" + url + "]", e);
        } catch (FileNotFoundException e) {
          log.warn("File note found [" + resourceFile + "]", e);
        }
      }
      // Reached with a null stream both for archive URLs and when the file could not be opened;
      // either way, the class loader's stream is used with no backing file.
      if (resourceStream == null) {
        file = null;
        stream = cl.getResourceAsStream(fileName);
      } else {
        file = resourceFile;
        stream = resourceStream;
      }
      name = fileName;
    } else {
      // Unknown names throw here; ServletUtil.getResourceWrapper turns this into null.
      throw new IllegalArgumentException("Resource for given name not found by ClassLoader: " + fileName);
    }
  }

  public InputStream inputStream() {
    return stream;
  }

  public long lastModified() {
    // 0 means no file time is known, which is the case for resources served from the class loader
    // stream.
    if (file == null) return 0;
    return file.lastModified();
  }

  public String getName() {
    return name;
  }

  public boolean exists() {
    if (file == null) return true;
    return file.exists();
  }

  public void close() {
    try {
      // A failure on close is logged, not thrown, so callers can close without handling
      // IOException.
      stream.close();
    } catch (IOException e) {
      log.error("Error on closing resource stream [" + getName() + "]");
    }
  }
}
