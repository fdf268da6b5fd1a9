/*
 * Resolves a template's dependencies (such as the JS and CSS ones BaseTemplate uses) into URLs,
 * either one per dependency or one combined resource bundle. Names come from a depth-first walk
 * over super and included templates, ordered by the subclass against the names already in the
 * DependencyCollection. Both paths add the resolved names to that collection, so one collection
 * reused across calls accumulates what a page has loaded. Bundles are cached per template only for
 * requests made while the collection is still empty.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;
import jetbrains.mps.webr.runtime.resource.ResourceBundle;
import jetbrains.mps.webr.runtime.resource.ResourceBundleManager;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.url.UrlUtil;

public abstract class DependencyCache {
  //template QN -> DependencyBundle
  private ConcurrentMap<String, Tuples._2<ResourceBundle, Iterable<String>>> bundles = new ConcurrentHashMap<String, Tuples._2<ResourceBundle, Iterable<String>>>();

  /**
   * Must be set before any lookup, because the walk reads each template's super template, includes
   * and dependencies from it.
   */
  private TemplateDependencyContainer myDependencyContainer;
  /**
   * Passed, with the two name parts below, to each ResourceBundle this cache creates.
   */
  private String myMimeType;
  private String myBundleNamePrefix;
  private String myBundleNameExt;

  public Iterable<String> getDependencyUrls(@NotNull String templateName, boolean bundled, @NotNull DependencyCollection dependencies) {
    if (bundled) {
      String bundleUrl = getBundleUrl(templateName, dependencies);
      // Bundled mode yields at most one URL: the bundle's, or none when the template has no
      // dependencies.
      return bundleUrl != null ? Sequence.<String>singleton(bundleUrl) : Sequence.<String>fromIterable(Collections.<String>emptyList());
    } else {
      return getAllUrls(templateName, dependencies);
    }
  }

  private Iterable<String> getAllUrls(@NotNull String templateName, @NotNull DependencyCollection dependencies) {
    Iterable<String> dependencyNames = collectDependencyNames(templateName, dependencies);
    dependencies.addNewDependencies(dependencyNames);

    Iterable<String> dependencyUrls = Sequence.fromIterable(selectUrlGetters(dependencyNames)).select(new ISelector<UrlGetter, String>() {
      public String select(UrlGetter getter) {
        return getter.getUrl();
      }
    });

    return dependencyUrls;
  }

  private String getBundleUrl(@NotNull String templateName, @Nullable DependencyCollection dependencies) {
    ResourceBundle bundle = getDependencyResourceBundle(templateName, dependencies);
    if (bundle == null) {
      return null;
    }

    String bundleName = bundle.getPath();
    UrlUtil.Url bundleUrl = new UrlUtil.Url();
    bundleUrl.setIsLocal();
    // A local URL made of the path elements _resourceBundle and the bundle's path.
    bundleUrl.addPathElements("_resourceBundle", bundleName);
    return bundleUrl.toString();
  }

  @Nullable
  protected ResourceBundle getDependencyResourceBundle(@NotNull String templateName, @NotNull DependencyCollection dependencies) {
    // A non-empty collection means the result depends on earlier loads, so it is neither read from
    // nor written to the per-template cache.
    boolean loadedEmpty = Sequence.fromIterable(dependencies.getLoadedDependencies()).isEmpty();
    Tuples._2<ResourceBundle, Iterable<String>> bundle = null;
    if (loadedEmpty) {
      //cache only initial dependency request
      bundle = bundles.get(templateName);
    }

    if (bundle == null) {
      Iterable<String> deps = collectDependencyNames(templateName, dependencies);
      if (Sequence.fromIterable(deps).isEmpty()) {
        return null;
      }

      Iterable<UrlGetter> urlGetters = selectUrlGetters(deps);
      // Pairs the bundle with the names it covers, so a cache hit can still add those names to the
      // collection.
      bundle = MultiTuple.<ResourceBundle, Iterable<String>>from(new ResourceBundle(getMimeType(), getBundleNamePrefix(), getBundleNameExt(), urlGetters), deps);
      Tuples._2<ResourceBundle, Iterable<String>> candidateBundle = null;
      if (loadedEmpty) {
        //cache only initial dependency request
        candidateBundle = bundles.putIfAbsent(templateName, bundle);
      }
      // putIfAbsent returns the existing entry when another call cached this template first. The
      // bundle is registered with the ResourceBundleManager only when it was stored here or
      // caching was skipped.
      if (candidateBundle == null) {
        ResourceBundleManager.getInstance().putResourceBundle(bundle._0());
      }
    }

    dependencies.addNewDependencies(bundle._1());
    return bundle._0();
  }

  protected abstract Iterable<String> getImmediateDependecies(TemplateDependency depContainer);

  /**
   * Receives every collected name plus the already loaded ones; ordering and any use of the loaded
   * names are left to the subclass.
   */
  protected abstract Iterable<String> sortDependencies(final Iterable<String> urls, Iterable<String> loadedUrls);

  protected abstract Iterable<UrlGetter> selectUrlGetters(Iterable<String> urls);

  /**
   * First-seen order with duplicates dropped; the reviewed set stops revisits, so cyclic includes
   * terminate.
   */
  private Set<String> templatesDFS(String templateName) {
    Set<String> templates = SetSequence.fromSet(new LinkedHashSet<String>());
    Set<String> reviewed = SetSequence.fromSet(new HashSet<String>());
    templatesDFS(templateName, templates, reviewed);
    return templates;
  }

  /**
   * Order: super template first, then its own dependencies, then each include in list order.
   * Example: A with super S (deps x), own deps y, and include B (deps x, z) yields x, y, z.
   */
  private void templatesDFS(String templateName, Set<String> templates, Set<String> reviewed) {
    if (SetSequence.fromSet(reviewed).contains(templateName)) {
      return;
    }
    SetSequence.fromSet(reviewed).addElement(templateName);
    TemplateDependency dependency = getDependencyContainer().getTemplateDependency(templateName);
    if (isNotEmpty_6a64bv_a0e0i(dependency.getSuperTemplate())) {
      templatesDFS(dependency.getSuperTemplate(), templates, reviewed);
    }
    SetSequence.fromSet(templates).addSequence(Sequence.fromIterable(getImmediateDependecies(dependency)));
    for (String include : ListSequence.fromList(dependency.getIncludedTemplates())) {
      templatesDFS(include, templates, reviewed);
    }
  }

  public Iterable<String> collectDependencyNames(String templateName, DependencyCollection dependencies) {
    Iterable<String> templateNames = templatesDFS(templateName);
    templateNames = sortDependencies(templateNames, dependencies.getLoadedDependencies());
    return templateNames;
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

  public static boolean useResourceBundle() {

    // A non-empty debugUseResourceBundles parameter overrides the application setting.
    // Boolean.valueOf is true only for "true" in any case, so "1" turns bundles off. This needs a
    // current request.
    String getParam = BaseApplication.getRequest().getParameter("debugUseResourceBundles");
    if (getParam != null && getParam.length() != 0) {
      return Boolean.valueOf(getParam);
    }

    return LinkUtil.useResourceBundle();
  }

  /**
   * False for null and for an empty string.
   */
  public static boolean isNotEmpty_6a64bv_a0e0i(String str) {
    return (str != null && str.length() > 0);
  }
}
