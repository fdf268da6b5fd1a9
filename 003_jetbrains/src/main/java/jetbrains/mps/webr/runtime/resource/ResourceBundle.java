/*
 * Joins several Resource objects of one type into a single servable file named by a hash of its
 * content. Resources are kept in insertion order, and writeTo emits them and calculateHash digests
 * them in that order, so the name changes whenever any content changes. The first call to getPath
 * fixes the name and closes the bundle to further additions. update reloads changed resources and
 * clears the name so it is computed again.
 */
package jetbrains.mps.webr.runtime.resource;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;
import jetbrains.mps.webr.runtime.uri.hash.DigestUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceBundle {
  protected static Log log = LogFactory.getLog(ResourceBundle.class);

  private String path = null;
  private String mimeType = null;
  private ResourceDescriptor rd;
  private String filePrefix;
  private String fileExt;

  /**
   * Resource does not override equals, so this set only drops the very same instance, and each add
   * creates a new one.
   */
  private Set<Resource> resources = new LinkedHashSet<Resource>();

  public ResourceBundle(ResourceBundleId id) {
    if (log.isInfoEnabled()) {
      log.info("Create new resource budle [" + id.getMimeType() + "]");
    }

    mimeType = id.getMimeType();
    rd = id.getResourceDescriptor();

    for (UrlGetter resourcePath : SetSequence.fromSet(id.getResourcePaths())) {
      add(resourcePath);
    }
  }

  /**
   * A bundle of the given resources named by prefix, locale and extension, e.g.
   * "statelessJs_en-<hash>.js".
   */
  public ResourceBundle(String mimeType, Locale locale, String filePrefix, String fileExt, Iterable<UrlGetter> resourcePaths) {
    this.mimeType = mimeType;
    // Appends the locale's string form, so prefix "statelessJs" with an English locale gives
    // "statelessJs_en".
    this.filePrefix = locale == null ? filePrefix : filePrefix + "_" + locale;
    this.fileExt = fileExt;
    for (UrlGetter resourcePath : resourcePaths) {
      add(resourcePath);
    }
  }

  public void writeTo(OutputStream output) {
    try {
      if (log.isDebugEnabled()) {
        log.debug("Write to output resource bundle [" + getPath() + "]");
      }

      for (Resource r : resources) {
        r.writeTo(output);
        // A newline follows every resource, including the last, so two resources A and B are
        // written as "A\nB\n".
        output.write("\n".getBytes());
      }

      if (log.isDebugEnabled()) {
        log.debug("End writing to output resource bundle [" + getPath() + "]");
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean update() {
    boolean reload = false;
    for (Resource r : resources) {
      // r.update() is called before the or, so every resource is checked even after one has
      // already reloaded.
      reload = r.update() || reload;
    }

    if (reload) {
      // The stored name holds the old hash; clearing it makes getPath compute a fresh one from the
      // new content.
      path = null;
    }

    return reload;
  }

  public String getMimeType() {
    return mimeType;
  }

  private void add(Resource r) {
    // The first resource's type becomes the bundle's only when no MIME type was set before.
    if (mimeType == null) {
      mimeType = r.getMimeType();
    }

    resources.add(r);
  }

  void add(UrlGetter resourcePath) {
    // A computed path means the hash is fixed; adding a resource now would make content and name
    // disagree.
    if (path != null) {
      throw new IllegalStateException("Resource bundle is closed for resource addition.");
    }

    this.add(new Resource(resourcePath));
  }

  public String getPath() {
    if (path == null) {
      path = getFileName() + "-" + calculateHash() + "." + getFileExt();
    }
    return path;
  }

  private String getFileName() {
    // A descriptor from a ResourceBundleId wins over the prefix and extension given to the second
    // constructor.
    return rd != null ? rd.filePrefix : filePrefix;
  }

  private String getFileExt() {
    return rd != null ? rd.fileExt : fileExt;
  }

  private String calculateHash() {
    MessageDigest md = DigestUtil.getMessageDigest();

    for (Resource r : resources) {
      md.update(r.getContent());
    }

    return DigestUtil.getStringResult(md.digest(), 0);
  }
}
