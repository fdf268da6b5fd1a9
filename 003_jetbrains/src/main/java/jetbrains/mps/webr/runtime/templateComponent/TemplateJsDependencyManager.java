/*
 * Indexes template dependency descriptors by template class and name, and builds the set of
 * JavaScript files a page or a dynamically loaded template needs. Each build walks a template and
 * its inner templates depth first, gathering their script entries into one set, then hands that
 * set to the jsDependencyManager bean for sorting. Results are cached per root template, and per
 * root plus dynamic template, in maps shared across sessions and guarded by locking on the maps
 * themselves. setTemplateDependencies has to run before any lookup, since every other method reads
 * the maps it creates.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.JsDependencyManager;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.TemplateJsDependency;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

public class TemplateJsDependencyManager {
  /**
   * Keyed by template class name; collectTemplateDependencies looks names up here, so an entry is
   * found only when the name it receives is a class name.
   */
  private Map<String, TemplateJsDependency> templateDependencies;
  private Map<String, String> templateNameToClass;
  private Map<String, String> templateClassToName;
  /**
   * Sorted script set per root template name; entries are never removed once put, and reads and
   * writes happen only while holding this map's lock.
   */
  private Map<String, Set<String>> cachedTemplateJsDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());
  // key is rootTemplateName+dynamicTemplateName
  private Map<String, Set<String>> cachedDynamicTemplateJsDependencies = MapSequence.fromMap(new HashMap<String, Set<String>>());

  /**
   * Replaces all three maps with fresh ones built from the list; if two descriptors share a class
   * name or a name, the later one in the list wins. Cached script sets are kept as they are.
   */
  public void setTemplateDependencies(List<TemplateJsDependency> templateDependencies) {
    this.templateDependencies = MapSequence.fromMap(new HashMap<String, TemplateJsDependency>());
    templateNameToClass = MapSequence.fromMap(new HashMap<String, String>());
    templateClassToName = MapSequence.fromMap(new HashMap<String, String>());
    ListSequence.fromList(templateDependencies).visitAll(new IVisitor<TemplateJsDependency>() {
      public void visit(TemplateJsDependency it) {
        MapSequence.fromMap(TemplateJsDependencyManager.this.templateDependencies).put(it.getClassName(), it);
        MapSequence.fromMap(TemplateJsDependencyManager.this.templateNameToClass).put(it.getName(), it.getClassName());
        MapSequence.fromMap(TemplateJsDependencyManager.this.templateClassToName).put(it.getClassName(), it.getName());
      }
    });
  }

  public TemplateJsDependency getTemplateJsDependency(String templateClassName) {
    return MapSequence.fromMap(templateDependencies).get(templateClassName);
  }

  public String getTemplateClassName(String templatName) {
    return MapSequence.fromMap(this.templateNameToClass).get(templatName);
  }

  public String getTemplateName(String templatClass) {
    return MapSequence.fromMap(this.templateClassToName).get(templatClass);
  }

  public String getTemplateName(TemplateComponent tc) {
    return MapSequence.fromMap(this.templateClassToName).get(tc.getClass().getName());
  }

  /**
   * Returns the scripts for a page: layout first, then the root template, sharing one visited set
   * so a template reachable from both is walked only once. The lock is held through collection and
   * sorting, so a second session asking for the same root waits and then finds the cached set.
   */
  public Iterable<String> getSortedDependencies(final String layoutName, final String rootTemplateName) {
    /* this map is shared for several threads (sessions) -> need synchronization */
    synchronized (this.cachedTemplateJsDependencies) {
      // if cached -> return it
      Set<String> jsRoots = MapSequence.fromMap(cachedTemplateJsDependencies).get(rootTemplateName);
      // The first request for this root builds the set; later ones return the cached instance
      // whatever layoutName they pass.
      if (jsRoots == null) {
        jsRoots = SetSequence.fromSet(new HashSet<String>());
        // collect. first layout templates than inner templates
        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        collectTemplateDependencies(layoutName, visitedTemplates, jsRoots);
        collectTemplateDependencies(rootTemplateName, visitedTemplates, jsRoots);
        // The set returned by sortDependencies, not the collected one, is what gets cached and
        // returned.
        jsRoots = ((JsDependencyManager) ServiceLocator.getBean("jsDependencyManager")).sortDependencies(jsRoots, null);
        MapSequence.fromMap(cachedTemplateJsDependencies).put(rootTemplateName, jsRoots);
      }
      return jsRoots;
    }
  }

  /**
   * Returns only the scripts a dynamic template adds on top of its page. Locks are taken in the
   * order dynamic cache first, then, through getSortedDependencies, the page cache; other code
   * taking both should keep that order to avoid deadlock.
   */
  public Iterable<String> getDynamicDependencies(final String layoutName, final String rootTemplateName, final String dynamicTemplateName) {
    /* this map is shared for several threads (sessions) -> need synchronization */
    synchronized (this.cachedDynamicTemplateJsDependencies) {

      // if cached -> return it
      Set<String> jsRoots = MapSequence.fromMap(cachedDynamicTemplateJsDependencies).get(rootTemplateName + dynamicTemplateName);
      if (jsRoots == null) {
        jsRoots = SetSequence.fromSet(new HashSet<String>());
        // Page scripts are built or read from cache first, so they can be passed to
        // sortDependencies as the set to leave out.
        Iterable<String> exceptDependencies = getSortedDependencies(layoutName, rootTemplateName);

        // collect all dependencies of the dynamic template and its inner templates
        Set<String> visitedTemplates = SetSequence.fromSet(new HashSet<String>());
        // A fresh visited set is used, so inner templates already on the page are still walked;
        // their scripts are left out only through the exclusion argument below.
        collectTemplateDependencies(dynamicTemplateName, visitedTemplates, jsRoots);

        // remove not dynamically loaded dependencies
        jsRoots = ((JsDependencyManager) ServiceLocator.getBean("jsDependencyManager")).sortDependencies(jsRoots, exceptDependencies);

        // The cache key is the two names joined with no separator, e.g. root "Main" and dynamic
        // "Popup" give "MainPopup".
        MapSequence.fromMap(cachedDynamicTemplateJsDependencies).put(rootTemplateName + dynamicTemplateName, jsRoots);
      }
      return jsRoots;
    }
  }

  /**
   * Adds the script entries of dependencyName and, recursively, of each inner template into
   * jsRoots. Null or empty names are skipped, and visitedTemplates stops cycles and repeat visits:
   * with A holding inner B and B holding inner A, A is walked, then B, and the nested call for A
   * returns at once.
   */
  private void collectTemplateDependencies(String dependencyName, Set<String> visitedTemplates, Set<String> jsRoots) {
    // ignore null dependencyName
    if (StringUtils.isNotEmpty(dependencyName) && !(SetSequence.fromSet(visitedTemplates).contains(dependencyName))) {
      // Marked before the lookup, so a name with no descriptor is also tried only once.
      SetSequence.fromSet(visitedTemplates).addElement(dependencyName);

      TemplateJsDependency dependency = MapSequence.fromMap(templateDependencies).get(dependencyName);
      if (dependency != null) {
        SetSequence.fromSet(jsRoots).addSequence(ListSequence.fromList(dependency.getJsDependencies()));
        // Inner templates are followed by class name, matching the key of templateDependencies.
        for (InnerTemplate innerTemplateName : ListSequence.fromList(dependency.getInnerTemplates())) {
          collectTemplateDependencies(innerTemplateName.getClassName(), visitedTemplates, jsRoots);
        }
      }
    }
  }
}
