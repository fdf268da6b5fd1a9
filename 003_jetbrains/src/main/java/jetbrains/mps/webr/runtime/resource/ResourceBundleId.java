/*
 * Names, for one MIME type within one request, the set of resource paths that belong in one
 * bundle, and later writes the link tag for that bundle. Paths are gathered through add. Their
 * concatenation, in first-added order, is the identity used by hashCode and equals, so requests
 * with the same paths in the same order share one ResourceBundle in the manager. flushLink asks
 * the manager for the bundle, writes a tag into the content remembered at construction, and drops
 * this id from the thread-local map.
 */
package jetbrains.mps.webr.runtime.resource;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.mps.baseLanguage.runtime.BaseLanguageUtil;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.textBuilder.WebrContent;
import webr.framework.url.UrlUtil;

public class ResourceBundleId {
  private Set<UrlGetter> resourcePaths = new LinkedHashSet<UrlGetter>();
  private StringBuilder resourcePathsStringBuilder = new StringBuilder();
  private String resourcePathString = null;

  private String mimeType = null;
  private WebrContent bundleContent;
  private ResourceDescriptor rd;

  public ResourceBundleId(String mimetype, TBuilderContext builderContext) {
    mimeType = mimetype;
    // Throws IllegalArgumentException for a type that is neither JavaScript nor CSS.
    rd = ResourceDescriptor.fromMimeType(mimeType);
    rememberResourceBundleContent(builderContext);
  }

  public void rememberResourceBundleContent(TBuilderContext builderContext) {
    // The tag lands in the content that is current at this call, not wherever flushLink is called
    // later.
    bundleContent = builderContext.getCurrentWebrContent();
  }

  public String getMimeType() {
    return mimeType;
  }

  ResourceDescriptor getResourceDescriptor() {
    return rd;
  }

  public void flushLink() {
    ResourceBundle b = ResourceBundleManager.getInstance().getResourceBundle(this);
    insertResourceBundlePath(b.getPath());
    // Removed after the link is written, so a later resource of this type in the same request
    // starts a new id and a new bundle.
    ResourceBundleManager.getInstance().removeThreadLocalResourceBundleId(this);
  }

  private void insertResourceBundlePath(String bundlePath) {
    bundleContent.getBuffer().appendIndent();
    bundleContent.getBuffer().append(rd.startHtml);
    bundleContent.getBuffer().append(HtmlStringUtil.html(getResourceBundleURL(bundlePath)));
    bundleContent.getBuffer().append(rd.endHtml);
    bundleContent.getBuffer().appendNewLine();
  }

  private String getResourceBundleURL(String bundlePath) {
    UrlUtil.Url u = new UrlUtil.Url();
    u.setIsLocal();
    // Builds a local URL whose path is the "_resourceBundle" element followed by the bundle file
    // name.
    u.addPathElements("_resourceBundle", bundlePath);
    return u.toString();
  }

  public void add(UrlGetter resourcePath) {
    // Once the identity string is built, the id may already be a map key, and changing it would
    // break its hash.
    if (resourcePathString != null) {
      throw new IllegalStateException("Can't add resource path after hashCode or equals method call.");
    }
    // A path already present is skipped and adds nothing to the identity string.
    if (resourcePaths.add(resourcePath)) {
      resourcePathsStringBuilder.append(resourcePath.getResourcePath());
    }
  }

  public Set<UrlGetter> getResourcePaths() {
    return resourcePaths;
  }

  private String getResourcePathString() {
    if (resourcePathString == null) {
      resourcePathString = resourcePathsStringBuilder.toString();
    }
    return resourcePathString;
  }

  @Override
  public int hashCode() {
    return getResourcePathString().hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Anything that as does not turn into a ResourceBundleId compares unequal, and MIME types are
    // not compared at all.
    ResourceBundleId that = BaseLanguageUtil.as(o, ResourceBundleId.class);
    if (that == null) {
      return false;
    }
    return getResourcePathString().equals(that.getResourcePathString());
  }
}
