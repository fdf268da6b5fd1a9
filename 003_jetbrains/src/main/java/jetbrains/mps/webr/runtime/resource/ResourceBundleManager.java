/*
 * Process-wide registry of resource bundles, reached through getInstance. During a request, added
 * resource paths are collected per MIME type into a ResourceBundleId held in a thread-local map.
 * flushLink turns that id into a ResourceBundle through getResourceBundle, writes its link and
 * forgets the id. Built bundles stay in two shared maps, one keyed by id to reuse a bundle across
 * requests and one keyed by file path to serve it, both guarded by the idToBundle lock.
 */
package jetbrains.mps.webr.runtime.resource;

import eu.medsea.mimeutil.MimeUtil;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;
import jetbrains.mps.webr.runtime.requestProcessor.MimeType;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.BaseApplicationListener;
import webr.framework.textBuilder.TBuilderContext;

public class ResourceBundleManager implements BaseApplicationListener {
  private static ResourceBundleManager instance = new ResourceBundleManager();

  private Map<ResourceBundleId, ResourceBundle> idToBundle = new HashMap<ResourceBundleId, ResourceBundle>();
  private Map<String, ResourceBundle> pathToBundle = new HashMap<String, ResourceBundle>();
  /**
   * Maps a MIME type to the id being collected on this thread; it is unset until the first
   * resource is added.
   */
  private ThreadLocal<Map<String, ResourceBundleId>> resourceBundleId = new ThreadLocal<Map<String, ResourceBundleId>>();

  private ResourceBundleManager() {
    // Registration as a listener lets the application call startRequestProcessing and
    // finishRequestProcessing around requests.
    BaseApplication.addListener(this);
  }

  public ResourceBundleId insertResourceBundle(String mimeType, TBuilderContext builderContext) {
    return createResourceBundleId(mimeType, builderContext);
  }

  public void startRequestProcessing() {
    // Clearing at both ends keeps ids left by an earlier request on a reused thread out of the
    // next one.
    resourceBundleId.remove();
  }

  public void finishRequestProcessing() {
    resourceBundleId.remove();
  }

  public void addJavascriptResource(UrlGetter getter, TBuilderContext builderContext) {
    addResource(getter, builderContext, MimeType.TEXT_JAVASCRIPT.getPresentation());
  }

  public void addCSSResource(UrlGetter getter, TBuilderContext builderContext) {
    addResource(getter, builderContext, MimeType.TEXT_CSS.getPresentation());
  }

  public void addResource(UrlGetter resourcePath, TBuilderContext builderContext) {
    addResource(resourcePath, builderContext, MimeUtil.getMostSpecificMimeType(MimeUtil.getMimeTypes(resourcePath.getResourcePath())).toString());
  }

  private void addResource(UrlGetter resourcePath, TBuilderContext builderContext, String mimeType) {
    ResourceBundleId rb = getResourceBundleId(mimeType);
    // The first resource of a type creates the id, which ties its link to the builder content
    // current at that moment.
    if (rb == null) {
      rb = insertResourceBundle(mimeType, builderContext);
    }
    rb.add(resourcePath);
  }

  ResourceBundle getResourceBundle(ResourceBundleId id) {
    synchronized (idToBundle) {
      ResourceBundle r = idToBundle.get(id);
      if (r == null) {
        r = new ResourceBundle(id);
        idToBundle.put(id, r);
        // getPath here computes the hash and closes the bundle to additions.
        pathToBundle.put(r.getPath(), r);
      } else {
        // needUpdate returns false, so a bundle found here is returned unchanged.
        if (needUpdate()) {
          // Read before update, which clears the stored path, so the old entry can still be
          // removed.
          String oldPath = r.getPath();
          if (r.update()) {
            pathToBundle.remove(oldPath);
            pathToBundle.put(r.getPath(), r);
          }
        }
      }
      return r;
    }
  }

  private boolean needUpdate() {
    return false;
  }

  public ResourceBundle getResourceBundle(String path) {
    synchronized (idToBundle) {
      return pathToBundle.get(path);
    }
  }

  /**
   * Makes the bundle servable under its path.
   */
  public void putResourceBundle(ResourceBundle bundle) {
    // Registers by path only, so the bundle can be served but getResourceBundle with an id never
    // finds it.
    synchronized (idToBundle) {
      pathToBundle.put(bundle.getPath(), bundle);
    }
  }

  public void clear() {
    synchronized (idToBundle) {
      // Both maps are emptied together; the next flushLink for the same paths rebuilds the bundle
      // and reloads its resources.
      idToBundle.clear();
      pathToBundle.clear();
    }
  }

  public ResourceBundleId getJavascriptBundle() {
    return getResourceBundleId(MimeType.TEXT_JAVASCRIPT.getPresentation());
  }

  public ResourceBundleId getCSSBundle() {
    return getResourceBundleId(MimeType.TEXT_CSS.getPresentation());
  }

  public void flushLink(String mimeType) {
    ResourceBundleId rb = getResourceBundleId(mimeType);
    if (rb != null) {
      rb.flushLink();
    }
  }

  public ResourceBundleId getResourceBundleId(String mimeType) {
    Map<String, ResourceBundleId> ids = resourceBundleId.get();
    // No map on this thread means no bundle is being collected for any type.
    if (ids == null) {
      return null;
    }
    return ids.get(mimeType);
  }

  private ResourceBundleId createResourceBundleId(String mimeType, TBuilderContext builderContext) {
    Map<String, ResourceBundleId> ids = resourceBundleId.get();
    if (ids == null) {
      ids = new HashMap<String, ResourceBundleId>();
      resourceBundleId.set(ids);
    }

    ResourceBundleId r = ids.get(mimeType);
    // An existing id for the type is returned, so insertResourceBundle never replaces one still
    // being collected.
    if (r == null) {
      r = new ResourceBundleId(mimeType, builderContext);
      ids.put(mimeType, r);
    }
    return r;
  }

  void removeThreadLocalResourceBundleId(ResourceBundleId id) {
    Map<String, ResourceBundleId> ids = resourceBundleId.get();
    if (ids != null) {
      ids.remove(id.getMimeType());
      // Dropping the empty map leaves the thread as it was before any resource was added.
      if (ids.isEmpty()) {
        resourceBundleId.remove();
      }
    }
  }

  public static ResourceBundleManager getInstance() {
    return instance;
  }
}
