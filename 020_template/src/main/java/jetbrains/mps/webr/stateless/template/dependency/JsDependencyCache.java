/*
 * Plugs JavaScript handling into DependencyCache. Names come from each template's JS dependency
 * list. Ordering, exclusion of loaded names and conversion to URL getters are all delegated to the
 * JsDependencyManager.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import jetbrains.mps.webr.javascript.runtime.jsDependencies.JsDependencyManager;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;

public class JsDependencyCache extends DependencyCache {
  /**
   * Null until setJsDependencyManager is called, and the sort and URL steps dereference it, so it
   * must be set before any lookup.
   */
  private JsDependencyManager myJsDependencyManager;

  public JsDependencyCache() {
  }

  protected Iterable<String> getImmediateDependecies(TemplateDependency templateDependency) {
    return templateDependency.getJsDependencies();
  }

  protected Iterable<String> sortDependencies(Iterable<String> dependencyNames, Iterable<String> exclude) {
    return this.getJsDependencyManager().sortDependencies(dependencyNames, exclude);
  }

  protected Iterable<UrlGetter> selectUrlGetters(Iterable<String> dependencyNames) {
    return this.getJsDependencyManager().toUrlGetters(dependencyNames);
  }

  public JsDependencyManager getJsDependencyManager() {
    return myJsDependencyManager;
  }

  public void setJsDependencyManager(JsDependencyManager value) {
    myJsDependencyManager = value;
  }
}
