/*
 * Groups the shared resource bundle manager with two injected dependency caches, one for stateless
 * JavaScript and one for CSS, so that reload can clear all three together.
 */
package jetbrains.mps.internationalization.runtime;

import jetbrains.mps.webr.runtime.resource.ResourceBundleManager;
import jetbrains.mps.webr.stateless.template.dependency.DependencyCache;

public class LocalizationResourceManager {
  private ResourceBundleManager resourceManager;
  private DependencyCache myStatelessJsDependencyManger;
  private DependencyCache myStatelessCssDependencyManger;

  public LocalizationResourceManager() {
    this.resourceManager = ResourceBundleManager.getInstance();
  }

  /**
   * Both caches must be set through their setters before this runs, because clear is called on
   * each without a null check. The bundle manager is cleared first.
   */
  public void reload() {
    resourceManager.clear();
    getStatelessCssDependencyManger().clear();
    getStatelessJsDependencyManger().clear();
  }

  public DependencyCache getStatelessJsDependencyManger() {
    return myStatelessJsDependencyManger;
  }

  public void setStatelessJsDependencyManger(DependencyCache value) {
    myStatelessJsDependencyManger = value;
  }

  public DependencyCache getStatelessCssDependencyManger() {
    return myStatelessCssDependencyManger;
  }

  public void setStatelessCssDependencyManger(DependencyCache value) {
    myStatelessCssDependencyManger = value;
  }
}
