/*
 * Maps each template class name to its TemplateDependency. setTemplateDependencies fills a whole
 * new map from the list and swaps it in with one assignment, and getTemplateDependency reads from
 * that map.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the dependencies of all stateless templates by template class name. A template with no
 * recorded entry has no dependencies.
 */
public class TemplateDependencyContainer {
  private Map<String, TemplateDependency> myTemplateDependencies = new HashMap<String, TemplateDependency>();

  public TemplateDependencyContainer() {
  }

  /**
   * A later entry for the same template class replaces an earlier one.
   */
  public void setTemplateDependencies(List<TemplateDependency> value) {
    // The map is filled locally and assigned to the field only once it is complete.
    Map<String, TemplateDependency> dependencies = new HashMap<String, TemplateDependency>();
    for (TemplateDependency dependency : value) {
      dependencies.put(dependency.getTemplateClassName(), dependency);
    }
    myTemplateDependencies = dependencies;
  }

  public TemplateDependency getTemplateDependency(String templateClassName) {
    TemplateDependency dependency = myTemplateDependencies.get(templateClassName);
    if (dependency == null) {
      // A fresh record on each call that is never stored, so two lookups of the same unknown name
      // give two different objects, each with empty lists.
      dependency = new TemplateDependency();
      dependency.setTemplateClassName(templateClassName);
    }
    return dependency;
  }
}
