/*
 * Indexes template dependency descriptors by class name and by template name, and from them
 * resolves the factory, CSS files and JavaScript dependencies a page needs.
 * setTemplateDependencies must run before any other method, because it builds the lookup maps they
 * all read. CSS and JS collection walk the inner-template graph depth-first, starting from a
 * layout and then a root template, and skip entries already visited. Results are cached per root
 * template name in maps that each use their own lock. JS results are ordered by the
 * jsDependencyManager bean, and results for a dynamic template leave out what its root page
 * already loads.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.JsDependencyManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

public class TemplateDependencyManager {
  /**
   * Keyed by template class name; both collection walks look names up here.
   */
  private Map<String, TemplateDependency> templateDependencies;
  private Map<String, String> templateNameToClass;
  /**
   * Filled lazily by getTemplateFactory; it is concurrent so the lock-free first read there can
   * see entries written under the lock.
   */
  private Map<String, ITemplateFactory> templateNameToFactory;
  private Map<String, String> templateClassToName;

  private Map<String, Set<String>> cachedTemplateJsDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());
  private Map<String, Set<String>> cachedCssDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());
  /**
   * Keyed by the root template name concatenated with the dynamic template name.
   */
  private Map<String, Set<String>> cachedDynamicTemplateJsDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());

  /**
   * Replaces all lookup maps with fresh ones; for a duplicate class name or template name, the
   * later list entry overwrites the earlier one.
   */
  public void setTemplateDependencies(List<TemplateDependency> templateDependencies) {
    this.templateDependencies = MapSequence.fromMap(new HashMap<String, TemplateDependency>());
    this.templateNameToClass = MapSequence.fromMap(new HashMap<String, String>());
    this.templateClassToName = MapSequence.fromMap(new HashMap<String, String>());
    this.templateNameToFactory = new ConcurrentHashMap<String, ITemplateFactory>();

    ListSequence.fromList(templateDependencies).visitAll(new IVisitor<TemplateDependency>() {
      public void visit(TemplateDependency it) {
        MapSequence.fromMap(TemplateDependencyManager.this.templateDependencies).put(it.getClassName(), it);
        MapSequence.fromMap(TemplateDependencyManager.this.templateNameToClass).put(it.getName(), it.getClassName());
        MapSequence.fromMap(TemplateDependencyManager.this.templateClassToName).put(it.getClassName(), it.getName());
      }
    });
  }

  public TemplateDependency getTemplateJsDependency(String templateClassName) {
    return MapSequence.fromMap(templateDependencies).get(templateClassName);
  }

  public String getTemplateClassName(String templatName) {
    return MapSequence.fromMap(templateNameToClass).get(templatName);
  }

  @Nullable
  public ITemplateFactory getTemplateFactory(String templateName) {
    // Fast path without locking; a cached factory is returned directly.
    ITemplateFactory f = templateNameToFactory.get(templateName);
    if (f == null) {
      synchronized (this) {
        // templateName must be registered, otherwise no descriptor is found and dereferencing it
        // throws.
        String templateClass = MapSequence.fromMap(templateNameToClass).get(templateName);
        String factoryClassName = MapSequence.fromMap(templateDependencies).get(templateClass).getFactoryClassName();
        // A null or empty factory class name leaves f null and caches nothing, so every call for
        // that template returns null.
        if (factoryClassName != null && factoryClassName.length() > 0) {
          try {
            // Loaded through the thread's context class loader and built with its no-argument
            // constructor; any failure is rethrown as an unchecked RuntimeException.
            Class templateFactoryClazz = Thread.currentThread().getContextClassLoader().loadClass(factoryClassName);
            f = (ITemplateFactory) templateFactoryClazz.newInstance();
            templateNameToFactory.put(templateName, f);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    return f;
  }

  public String getTemplateName(String templatClass) {
    return MapSequence.fromMap(templateClassToName).get(templatClass);
  }

  public String getTemplateName(TemplateComponent tc) {
    // Uses the component's runtime class, so a subclass not registered by its own name yields
    // null.
    return MapSequence.fromMap(templateClassToName).get(tc.getClass().getName());
  }

  public Iterable<String> getCssDependencies(String layoutName, String rootTemplateName) {
    Set<String> css;
    // The whole build happens under the cache's lock, so concurrent callers for the same root
    // compute it once.
    synchronized (cachedCssDependencies) {
      css = MapSequence.fromMap(cachedCssDependencies).get(rootTemplateName);
      if (css == null) {
        // Insertion-ordered set: layout CSS comes first, then root CSS, and duplicates keep their
        // first position.
        css = SetSequence.fromSet(new LinkedHashSet<String>());
        // Shared by both walks, so templates already reached from the layout are not walked again
        // for the root.
        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateCssDependencies(layoutName, visitedTemplates, css);
        collectTemplateCssDependencies(rootTemplateName, visitedTemplates, css);
        MapSequence.fromMap(cachedCssDependencies).put(rootTemplateName, css);
      }
    }
    return css;
  }

  public Iterable<String> getSortedDependencies(String layoutName, String rootTemplateName) {
    Set<String> jsRoots;
    synchronized (cachedTemplateJsDependencies) {
      jsRoots = MapSequence.fromMap(cachedTemplateJsDependencies).get(rootTemplateName);
      if (jsRoots == null) {
        jsRoots = SetSequence.fromSet(new HashSet<String>());
        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateDependencies(layoutName, visitedTemplates, jsRoots);
        collectTemplateDependencies(rootTemplateName, visitedTemplates, jsRoots);

        // Passing null as the exclusion means nothing is filtered; the sorted set replaces the
        // unsorted one before caching.
        jsRoots = ((JsDependencyManager) ServiceLocator.getBean("jsDependencyManager")).sortDependencies(jsRoots, null);
        MapSequence.fromMap(cachedTemplateJsDependencies).put(rootTemplateName, jsRoots);
      }
    }
    return jsRoots;
  }

  public Iterable<String> getDynamicDependencies(String layoutName, String rootTemplateName, final String dynamicTemplateName) {
    Set<String> jsRoots;
    synchronized (cachedDynamicTemplateJsDependencies) {
      jsRoots = MapSequence.fromMap(cachedDynamicTemplateJsDependencies).get(rootTemplateName + dynamicTemplateName);
      if (jsRoots == null) {
        jsRoots = SetSequence.fromSet(new HashSet<String>());
        // Acquires a second lock while this one is held; the root page's sorted set becomes the
        // exclusion list below.
        Iterable<String> exceptDependencies = getSortedDependencies(layoutName, rootTemplateName);
        // Fresh visited set, so only the dynamic template's own graph is walked; overlap with the
        // root page is removed by sortDependencies instead.
        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateDependencies(dynamicTemplateName, visitedTemplates, jsRoots);

        jsRoots = ((JsDependencyManager) ServiceLocator.getBean("jsDependencyManager")).sortDependencies(jsRoots, exceptDependencies);
        MapSequence.fromMap(cachedDynamicTemplateJsDependencies).put(rootTemplateName + dynamicTemplateName, jsRoots);
      }
    }
    return jsRoots;
  }

  private void collectTemplateCssDependencies(String dependencyName, Set<String> visitedTemplates, Set<String> css) {
    // Null, empty and already visited names stop the recursion, which also ends cycles in the
    // inner-template graph.
    if (dependencyName == null || dependencyName.length() <= 0 || SetSequence.fromSet(visitedTemplates).contains(dependencyName)) {
      return;
    }
    // Marked before lookup, so an unknown name is also recorded and not looked up again.
    SetSequence.fromSet(visitedTemplates).addElement(dependencyName);

    // The lookup is by class name, and inner templates below are followed by their class name as
    // well.
    TemplateDependency dependency = MapSequence.fromMap(templateDependencies).get(dependencyName);
    if (dependency == null) {
      return;
    }

    SetSequence.fromSet(css).addSequence(ListSequence.fromList(dependency.getCssDependencies()));
    for (InnerTemplate innerTemplateName : ListSequence.fromList(dependency.getInnerTemplates())) {
      collectTemplateCssDependencies(innerTemplateName.getClassName(), visitedTemplates, css);
    }
  }

  private void collectTemplateDependencies(String dependencyName, Set<String> visitedTemplates, Set<String> jsRoots) {
    if (dependencyName == null || dependencyName.length() <= 0 || SetSequence.fromSet(visitedTemplates).contains(dependencyName)) {
      return;
    }
    SetSequence.fromSet(visitedTemplates).addElement(dependencyName);

    TemplateDependency dependency = MapSequence.fromMap(templateDependencies).get(dependencyName);
    if (dependency == null) {
      return;
    }

    // Unordered set; order is imposed later by sortDependencies.
    SetSequence.fromSet(jsRoots).addSequence(ListSequence.fromList(dependency.getDependencies()));

    for (InnerTemplate innerTemplateName : ListSequence.fromList(dependency.getInnerTemplates())) {
      collectTemplateDependencies(innerTemplateName.getClassName(), visitedTemplates, jsRoots);
    }
  }
}
