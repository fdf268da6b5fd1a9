/*
 * Holds one web resource's bytes in memory, along with its MIME type and the modification time of
 * its source. The constructor finds the source through getWrapper, which prefers a "-min.js"
 * sibling. It then fills content through load, which either reads the raw bytes or renders the
 * file as a Freemarker template. update compares the source's current timestamp with the stored
 * one and reloads only when they differ; writeTo and getContent hand out the cached bytes.
 */
package jetbrains.mps.webr.runtime.resource;

import eu.medsea.mimeutil.MimeUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;
import jetbrains.mps.webr.runtime.freemarker.FreemarkerResponse;
import jetbrains.mps.webr.runtime.servlet.ResourceWrapper;
import jetbrains.mps.webr.runtime.servlet.ServletUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class Resource {
  protected static Log log = LogFactory.getLog(Resource.class);

  private long lastModified;
  private byte[] content;
  private String mimeType;
  /**
   * Starts as the path from the UrlGetter and is replaced by the minified path whenever getWrapper
   * finds one, so later lookups and template loading use that path.
   */
  private String resourcePath;
  private boolean needPreprocessing;

  public Resource(UrlGetter resourcePath) {
    if (log.isInfoEnabled()) {
      log.info("Create new resource [" + resourcePath.getResourcePath() + "]");
    }

    ResourceWrapper wrapper = null;
    try {
      this.resourcePath = resourcePath.getResourcePath();

      wrapper = getWrapper();

      if (wrapper == null) {
        throw new IllegalArgumentException("Can't find resource [" + resourcePath.getResourcePath() + "]");
      }
      // Captured before loading, so update can later tell whether the source changed since this
      // read.
      lastModified = wrapper.lastModified();

      // Uses the constructor parameter, not the field, so the MIME type comes from the path as
      // given even when the minified variant was picked.
      mimeType = MimeUtil.getMostSpecificMimeType(MimeUtil.getMimeTypes(resourcePath.getResourcePath())).toString();

      needPreprocessing = resourcePath.isNeedPreprocessing();

      load(wrapper);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      // The wrapper is closed on success and on failure; it is null here only when getWrapper
      // found nothing or getResourcePath threw.
      if (wrapper != null) {
        wrapper.close();
      }
    }
  }

  void writeTo(final OutputStream output) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("Write resource to output [" + resourcePath + "]");
    }

    IOUtils.write(content, output);
  }

  private void load(ResourceWrapper wrapper) throws IOException {
    // Preprocessed resources ignore the wrapper's stream and are rendered from the template at
    // resourcePath instead.
    if (needPreprocessing) {
      content = preprocess();
    } else {
      content = loadResource(wrapper);
    }
  }

  boolean update() {
    boolean reloaded;

    ResourceWrapper wrapper = getWrapper();

    try {
      // An unchanged timestamp means the cached content is kept and the call reports false.
      if (wrapper.lastModified() == lastModified) {
        return false;
      }
      try {
        load(wrapper);
        // Set only after load succeeds; if loading throws, the old timestamp stays and the next
        // call tries again.
        lastModified = wrapper.lastModified();
        reloaded = true;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } finally {
      if (wrapper != null) {
        wrapper.close();
      }
    }

    return reloaded;
  }

  // Prefers a minified "-min.js" variant of the resource when one exists.
  private ResourceWrapper getWrapper() {
    ResourceWrapper wrapper;
    // Replaces everything from the last dot with "-min.js", so "lib/app.js" becomes
    // "lib/app-min.js"; the path must contain a dot, otherwise substring gets -1 and throws.
    String minifiedPath = resourcePath.substring(0, resourcePath.lastIndexOf(".")) + "-min.js";

    wrapper = ServletUtil.getResourceWrapper(minifiedPath);
    if (wrapper != null) {
      resourcePath = minifiedPath;
    } else {
      wrapper = ServletUtil.getResourceWrapper(resourcePath);
    }
    return wrapper;
  }

  byte[] getContent() {
    return content;
  }

  String getMimeType() {
    return mimeType;
  }

  private byte[] preprocess() {
    try {
      // Any failure in getting or processing the template is rethrown unchecked.
      Configuration c = BaseApplication.getCentralManager().getFreemarkerConfiguration();
      Template t = c.getTemplate(resourcePath);
      StringWriter sw = new StringWriter();
      t.process(FreemarkerResponse.ROOT_MAP, sw);
      // String.getBytes without a charset encodes the rendered text in the platform default
      // charset.
      return sw.toString().getBytes();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private byte[] loadResource(ResourceWrapper wrapper) throws IOException {
    return IOUtils.toByteArray(wrapper.inputStream());
  }
}
