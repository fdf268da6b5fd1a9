/*
 * Turns a template class name into the URLs of its dependencies, either one URL per dependency or
 * a single URL for a combined resource bundle. Names are gathered by a depth-first walk over the
 * template's super template, its own entries and its included templates. Subclasses then filter or
 * order the names and map them to URL getters. A DependencyCollection records what has already
 * been emitted, so later calls with it skip those names. Bundles are cached per locale and
 * template only while that collection is empty.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;
import jetbrains.mps.webr.runtime.resource.ResourceBundle;
import jetbrains.mps.webr.runtime.resource.ResourceBundleManager;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

public abstract class DependencyCache {
  /**
   * Keyed by locale, "_" and template class name. Each value pairs the registered bundle with the
   * names it covers, so a cache hit can still mark those names loaded.
   */
  private ConcurrentMap<String, Tuples._2<ResourceBundle, Iterable<String>>> bundles = new ConcurrentHashMap<String, Tuples._2<ResourceBundle, Iterable<String>>>();
  private TemplateDependencyContainer myDependencyContainer;
  private String myMimeType;
  private String myBundleNamePrefix;
  private String myBundleNameExt;

  public DependencyCache() {
  }

  /**
   * When bundled is true the result holds at most one URL, and it is empty when no names remain.
   * Otherwise there is one URL per remaining dependency. Both paths add the names to
   * dependencyCollection.
   */
  public Iterable<String> getDependencyUrls(@NotNull String templateClassName, boolean bundled, @NotNull DependencyCollection dependencyCollection) {
    Iterable<String> urls;
    if (bundled) {
      String bundleUrl = getBundleUrl(templateClassName, dependencyCollection);
      if (bundleUrl != null) {
        urls = Sequence.singleton(bundleUrl);
      } else {
        urls = Sequence.fromIterable(Collections.<String>emptyList());
      }
    } else {
      urls = getAllUrls(templateClassName, dependencyCollection);
    }
    return urls;
  }

  private Iterable<String> getAllUrls(@NotNull String templateClassName, @NotNull DependencyCollection dependencyCollection) {
    Iterable<String> dependencyNames = collectDependencyNames(templateClassName, dependencyCollection);
    // The names are recorded here so that a later call with the same collection excludes them.
    dependencyCollection.addNewDependencies(dependencyNames);

    Iterable<String> dependencies = Sequence.fromIterable(selectUrlGetters(dependencyNames)).select(new ISelector<UrlGetter, String>() {
      public String select(UrlGetter it) {
        return it.getUrl();
      }
    });
    return dependencies;
  }

  private String getBundleUrl(@NotNull String templateClassName, @Nullable DependencyCollection dependencyCollection) {
    ResourceBundle bundle = getDependencyResourceBundle(templateClassName, dependencyCollection);
    if (bundle == null) {
      return null;
    }
    String bundleFileName = bundle.getPath();

    UrlUtil.Url u = new UrlUtil.Url();
    u.setIsLocal();
    u.addPathElements(new String[]{"_resourceBundle", bundleFileName});
    return u.toString();
  }

  /**
   * Swaps in a fresh map instead of emptying the old one. getDependencyResourceBundle reads the
   * field once into a local, so a call already running keeps the map it started with. Bundles
   * already given to ResourceBundleManager stay registered.
   */
  public void clear() {
    bundles = new ConcurrentHashMap<String, Tuples._2<ResourceBundle, Iterable<String>>>();
  }

  @Nullable
  protected ResourceBundle getDependencyResourceBundle(@NotNull String templateClassName, @NotNull DependencyCollection dependencyCollection) {
    ConcurrentMap<String, Tuples._2<ResourceBundle, Iterable<String>>> _bundles = bundles;
    // Once names are loaded, the collected list excludes them, so the resulting bundle fits only
    // this collection and must not be cached or reused.
    boolean cacheBundles = Sequence.fromIterable(dependencyCollection.getLoadedDependencies()).isEmpty();

    Tuples._2<ResourceBundle, Iterable<String>> bundlePair = null;
    // The localizer bean is optional. Without it the locale is null and the cache key starts with
    // "null_".
    Locale locale = localeOf((Localizer) ServiceLocator.getOptionalBean("localizer"));
    if (cacheBundles) {
      bundlePair = _bundles.get(locale + "_" + templateClassName);
    }
    if (bundlePair == null) {
      Iterable<String> dependencyNames = collectDependencyNames(templateClassName, dependencyCollection);
      // With nothing left to bundle, null makes getBundleUrl return null, so no URL is emitted.
      if (Sequence.fromIterable(dependencyNames).isEmpty()) {
        return null;
      }
      Iterable<UrlGetter> urlGetters = selectUrlGetters(dependencyNames);

      bundlePair = MultiTuple.from(new ResourceBundle(getMimeType(), locale, getBundleNamePrefix(), getBundleNameExt(), urlGetters), dependencyNames);
      Tuples._2<ResourceBundle, Iterable<String>> oldPair = null;
      if (cacheBundles) {
        // When caching is on and another thread stored a bundle under the same key first, this new
        // bundle is not registered with ResourceBundleManager. It is still returned to this
        // caller. When caching is off, every fresh bundle is registered.
        oldPair = _bundles.putIfAbsent(locale + "_" + templateClassName, bundlePair);
      }
      if (oldPair == null) {
        ResourceBundleManager.getInstance().putResourceBundle((ResourceBundle) bundlePair._0());
      }
    }
    // Runs on both cache hits and fresh builds, so the collection ends up holding the bundle's
    // names either way.
    dependencyCollection.addNewDependencies((Iterable<String>) bundlePair._1());

    return (ResourceBundle) bundlePair._0();
  }

  protected abstract Iterable<String> getImmediateDependecies(TemplateDependency templateDependency);

  protected abstract Iterable<String> sortDependencies(Iterable<String> dependencyNames, Iterable<String> exclude);

  protected abstract Iterable<UrlGetter> selectUrlGetters(Iterable<String> dependencyNames);

  /**
   * The LinkedHashSet keeps first-seen order and drops repeats, so a name shared by several
   * templates appears once, at its earliest position.
   */
  private Set<String> templatesDFS(String templateName) {
    Set<String> dependencies = SetSequence.fromSet(new LinkedHashSet<String>());
    Set<String> reviewedTemplates = SetSequence.fromSet(new HashSet<String>());
    templatesDFS(templateName, dependencies, reviewedTemplates);
    return dependencies;
  }

  private void templatesDFS(String templateName, Set<String> dependencies, Set<String> reviewedTemplates) {
    // Stops cycles and repeat visits. For example, if A includes B and B includes A, the walk
    // visits A, then B, then returns.
    if (SetSequence.fromSet(reviewedTemplates).contains(templateName)) {
      return;
    }
    SetSequence.fromSet(reviewedTemplates).addElement(templateName);
    // TODO currentTemplate == null
    TemplateDependency currentTemplate = getDependencyContainer().getTemplateDependency(templateName);
    // parent templates
    if (isNotEmpty(currentTemplate.getSuperTemplate())) {
      // The super template is walked first, so its names come before this template's own names and
      // those of its included templates.
      String depTemplate = currentTemplate.getSuperTemplate();
      templatesDFS(depTemplate, dependencies, reviewedTemplates);
    }
    // current & included templates
    SetSequence.fromSet(dependencies).addSequence(Sequence.fromIterable(getImmediateDependecies(currentTemplate)));
    for (String includedTemplate : ListSequence.fromList(currentTemplate.getIncludedTemplates())) {
      templatesDFS(includedTemplate, dependencies, reviewedTemplates);
    }
  }

  public Iterable<String> collectDependencyNames(String templateName, DependencyCollection dependencyCollection) {
    Iterable<String> dependencyNames = templatesDFS(templateName);
    dependencyNames = sortDependencies(dependencyNames, dependencyCollection.getLoadedDependencies());
    return dependencyNames;
  }

  public TemplateDependencyContainer getDependencyContainer() {
    return myDependencyContainer;
  }

  public void setDependencyContainer(TemplateDependencyContainer value) {
    myDependencyContainer = value;
  }

  public String getMimeType() {
    return myMimeType;
  }

  public void setMimeType(String value) {
    myMimeType = value;
  }

  public String getBundleNamePrefix() {
    return myBundleNamePrefix;
  }

  public void setBundleNamePrefix(String value) {
    myBundleNamePrefix = value;
  }

  public String getBundleNameExt() {
    return myBundleNameExt;
  }

  public void setBundleNameExt(String value) {
    myBundleNameExt = value;
  }

  /**
   * A non-empty debugUseResourceBundles request parameter overrides the configured setting.
   * Boolean.valueOf is true only for "true" in any letter case, so any other value turns bundling
   * off.
   */
  public static boolean useResourceBundle() {
    // we check the request parameter (for development)
    String debugParam = BaseApplication.getRequest().getParameter("debugUseResourceBundles");
    if (debugParam != null && debugParam.length() != 0) {
      return Boolean.valueOf(debugParam);
    }
    return LinkUtil.useResourceBundle();
  }

  private static Locale localeOf(Localizer localizer) {
    if (null != localizer) {
      return localizer.getLocale();
    } else {
      return null;
    }
  }

  public static boolean isNotEmpty(String string) {
    return (string != null && string.length() > 0);
  }
}
