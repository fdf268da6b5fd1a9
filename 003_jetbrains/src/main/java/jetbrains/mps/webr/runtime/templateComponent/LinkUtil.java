/*
 * Writes a page's script, stylesheet and RSS tags into a TBuilderContext. Script names come from
 * dependency managers looked up through ServiceLocator. They are recorded on the current template
 * component first, then emitted either into the resource bundle or as plain tags. Because they are
 * recorded before they are emitted, later calls can subtract the names a template already holds,
 * so a script already recorded on that template is left out. useResourceBundle picks bundling,
 * which is on whenever the application is not in debug mode.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.JsDependencyManager;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.UrlGetter;
import jetbrains.mps.webr.runtime.resource.ResourceBundleManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.DeferredUrl;

public class LinkUtil {

  private static boolean DEFER_ENABLED = false;
  public static String DEFER_ATTRIBUTE = "defer";
  public static String DEFER_VALUE = "defer";
  /**
   * Computed once when the class loads, so changing DEFER_ENABLED afterwards has no effect. With
   * the flag false it is empty, and script tags carry no defer attribute.
   */
  public static String DEFER_STRING = (DEFER_ENABLED ? DEFER_ATTRIBUTE + "=\"" + DEFER_VALUE + "\"" : "");

  public static void addInitialScriptDependencies(TBuilderContext builderContext) {
    // Emits the starting scripts for the layout and root template pair. This is the only caller
    // that passes true, so it is the only path whose scripts may go into the bundle.
    Tuples._2<String, String> pair = MultiTuple.<String,String>empty2().assign(getLayoutAndRootTemplateNames(builderContext));
    final TemplateJsDependencyManager dependencyManager = (TemplateJsDependencyManager)ServiceLocator.getBean("templateJsDependencyManager");
    Iterable<String> deps = dependencyManager.getSortedDependencies(pair._0(), pair._1());
    addSortedScriptDependencies(builderContext, deps, true);
  }

  /**
   * Returns class names, not template names. A root layout L wrapping template T gives (L's class
   * name, T's class name). A root P that is not a layout gives (null, P's class name).
   */
  public static Tuples._2<String, String> getLayoutAndRootTemplateNames(TBuilderContext builderContext) {
    TemplateComponent rootTemplate = builderContext.getCurrentTemplateComponent().getRootTemplateComponent();
    String layoutName;
    String templateName;
    if (rootTemplate instanceof LayoutComponent) {
      layoutName = rootTemplate.getClass().getName();
      templateName = ((LayoutComponent) rootTemplate).getNestedTemplateComponent().getClass().getName();
    } else {
      layoutName = null;
      templateName = rootTemplate.getClass().getName();
    }

    return MultiTuple.<String,String>from(layoutName, templateName);
  }

  public static void addScriptDependencies(TBuilderContext builderContext, final Iterable<String> dependencyNames) {
    final TemplateComponent template = builderContext.getCurrentTemplateComponent();
    // With no current component, or when the context skips script includes, nothing is recorded or
    // written.
    if (template == null || builderContext.isSkipScriptIncludes()) {
      return;
    }

    // Names the template already holds are passed as exclusions, so the sorted result leaves out
    // scripts emitted earlier.
    Iterable<String> exceptJsRoots = template.getJsDependencies();
    JsDependencyManager jsDependencyManager = (JsDependencyManager)ServiceLocator.getBean("jsDependencyManager");
    Iterable<String> sortedDepenedencies = jsDependencyManager.sortDependencies(dependencyNames, exceptJsRoots);
    addSortedScriptDependencies(builderContext, sortedDepenedencies, false);
  }

  public static void addDynamicTemplateScriptDependencies(TBuilderContext builderContext, String templateName) {
    final TemplateComponent template = builderContext.getCurrentTemplateComponent();
    if (template == null || builderContext.isSkipScriptIncludes()) {
      return;
    }

    // Stops without recording or writing anything when the context declines to record this
    // template name.
    if (!builderContext.addDynamicallyIncludedTemplate(templateName)) {
      return;
    }

    Tuples._2<String, String> pair = MultiTuple.<String,String>empty2().assign(getLayoutAndRootTemplateNames(builderContext));
    Iterable<String> exceptJsRoots = template.getJsDependencies();
    // Takes the dynamic dependencies for the layout, the root and the named template's class,
    // drops those already on the current template, and copies the rest into a list.
    Iterable<String> dependencyNames = Sequence.fromIterable(((TemplateJsDependencyManager)ServiceLocator.getBean("templateJsDependencyManager")).getDynamicDependencies(pair._0(), pair._1(), ((TemplateJsDependencyManager)ServiceLocator.getBean("templateJsDependencyManager")).getTemplateClassName(templateName))).subtract(Sequence.fromIterable(exceptJsRoots)).toListSequence();
    addSortedScriptDependencies(builderContext, Sequence.fromIterable(dependencyNames).toListSequence(), false);
  }

  private static void addSortedScriptDependencies(TBuilderContext builderContext, Iterable<String> sortedDepenedencies, boolean bundleIfPossible) {
    // Recorded first, whichever output branch runs. The exclusions in addScriptDependencies and
    // addDynamicTemplateScriptDependencies read this list.
    builderContext.getCurrentTemplateComponent().addJsDependencies(sortedDepenedencies);

    JsDependencyManager jsDependencyManager = (JsDependencyManager)ServiceLocator.getBean("jsDependencyManager");
    // Bundling needs both the caller's request and non-debug mode. In debug mode even the initial
    // scripts come out as separate tags.
    if (bundleIfPossible && useResourceBundle()) {
      Iterable<UrlGetter> resourcePaths = jsDependencyManager.toUrlGetters(sortedDepenedencies);
      // Bundled scripts are registered inside the __JAVASCRIPT__ content block, which is closed
      // after the loop.
      builderContext.startContentBlock("__JAVASCRIPT__");
      for (UrlGetter resourcePath : Sequence.fromIterable(resourcePaths)) {
        ResourceBundleManager.getInstance().addJavascriptResource(resourcePath, builderContext);
      }
      builderContext.endContentBlock();
    } else {
      Iterable<String> urls = jsDependencyManager.toUrls(sortedDepenedencies);
      for (String url : Sequence.fromIterable(urls)) {
        builderContext.appendIndent();
        builderContext.append("<script type=\"text/javascript\" src=\"");
        // The URL is HTML-escaped before it goes into the attribute.
        builderContext.append(HtmlStringUtil.html(url));
        builderContext.append("\"");
        builderContext.append(DEFER_STRING);
        builderContext.append("></script>");
        builderContext.appendNewLine();
      }
    }
  }

  public static void addStylesheetLink(TBuilderContext builderContext, DeferredUrl deferred) {
    // Outside debug mode the stylesheet goes to the bundle manager and no tag is written here.
    if (useResourceBundle()) {
      ResourceBundleManager.getInstance().addCSSResource(deferred, builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<link type=\"text/css\" media=\"all\" rel=\"stylesheet\" href=\"");
      builderContext.append(HtmlStringUtil.html(deferred.getUrl()));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }
  }

  public static void addRssLink(TBuilderContext builderContext, String url) {
    addRssLink(builderContext, url, null);
  }

  public static void addRssLink(TBuilderContext builderContext, String url, String title) {
    builderContext.appendIndent();
    builderContext.append("<link rel=\"alternate\" type=\"application/rss+xml\"");
    // A null or empty title leaves the title attribute out entirely.
    if (StringUtils.isNotEmpty(title)) {
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(title));
      builderContext.append("\"");
    }
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(url));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
  }

  public static boolean useResourceBundle() {
    // Asked on every call, so the current debug flag is always used.
    return !((CentralManager) ServiceLocator.getBean("centralManager")).isAppDebugMode();
  }

  public static void insertLinkToBundle(String mimeType) {
    // In debug mode nothing is flushed.
    if (useResourceBundle()) {
      ResourceBundleManager.getInstance().flushLink(mimeType);
    }
  }
}
