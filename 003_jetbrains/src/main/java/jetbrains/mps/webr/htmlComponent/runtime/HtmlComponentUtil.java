/*
 * Reads component call parameters and the source widget id from the current request, and writes
 * HTML and JavaScript into a TBuilderContext for template components. getParameter converts one
 * positional request value through the "typeConvertManager" bean. addTemplateParamAttributes walks
 * from a component up to its root and emits tpN attributes, numbered from the root down. Each
 * addTemplatePaths overload groups the component tree's reference paths by template name and emits
 * a script that calls cr.setTemplatePaths. It then emits a second script that calls either
 * cr.onTemplateRefresh or cr.onDocumentLoad. addResponseTimeJs writes a content block that
 * replaces a placeholder element with the time elapsed since the builder's init time.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.exodus.util.StringInterner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.converter.ConvertException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateJsDependencyManager;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.templateComponent.WidgetFake;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.exception.LabeledInputException;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  /**
   * Request parameter name for the positional component values, and also the label given to the
   * LabeledInputException raised when one of them fails to convert.
   */
  public static final String COMPONENT_PARAMS = "__COMPONENT_PARAMS__";
  /**
   * Request parameter that carries the id of the widget that triggered the request.
   */
  public static final String COMPONENT_SOURCE = "__COMPONENT_SOURCE__";

  /**
   * Holds static helpers only, so the class is never instantiated.
   */
  private HtmlComponentUtil() {
  }

  /**
   * Returns null when the request has no COMPONENT_PARAMS values or the index is out of range.
   * Otherwise it converts the string using the parameter class's name as the target type. A
   * ConvertException is rethrown as a LabeledInputException labelled COMPONENT_PARAMS.
   */
  public static <T> T getParameter(int index, Class<T> parameterType) {
    String[] valuesAsString = getParameterValues();

    if (valuesAsString == null) {
      return null;
    }

    // With two values present, index 2 or -1 both return null instead of throwing.
    if (index < 0 || index >= valuesAsString.length) {
      return null;
    }

    String valueString = valuesAsString[index];
    try {
      String parameterTypeName = parameterType.getName();
      return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(valueString, parameterTypeName);
    } catch (ConvertException e) {
      throw new LabeledInputException(e, COMPONENT_PARAMS);
    }
  }

  /**
   * The widget is a WidgetFake that holds only the id string from the request.
   */
  public static Widget getSource() {
    String sourceId = BaseApplication.getRequest().getParameter(COMPONENT_SOURCE);
    return new WidgetFake(sourceId);
  }

  /**
   * The values keep the order in which they appear in the request, and getParameter's index refers
   * to that order.
   */
  private static String[] getParameterValues() {
    return BaseApplication.getRequest().getParameterValues(COMPONENT_PARAMS);
  }

  /**
   * Starts numbering from the builder's current template component.
   */
  public static void addTemplateParamAttributes(TBuilderContext builderContext) {
    addTemplateParamAttributes(builderContext, builderContext.getCurrentTemplateComponent());
  }

  /**
   * The method recurses to the root before writing anything, so numbering starts at the root with
   * 0, and it returns the number of components on the chain. A component without a call param
   * still uses up an index. Example: root (no param) returns 1, child A (param) writes tp1 and
   * returns 2, and grandchild B (param) writes tp2 and returns 3.
   */
  private static int addTemplateParamAttributes(TBuilderContext builderContext, TemplateComponent component) {
    if (component == null) {
      return 0;
    }

    int paramIndex = addTemplateParamAttributes(builderContext, component.getParentTemplateComponent());
    if (component.getCallParam() != null) {
      // The call param is converted to a string and HTML-escaped so it fits inside the
      // double-quoted attribute.
      builderContext.append(" tp" + paramIndex + "=\"" + BaseHtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(component.getCallParam())) + "\"");
    }

    return (paramIndex + 1);
  }

  /**
   * Walks the tree depth-first from the parent's children; the parent itself is not added. Each
   * child's reference path goes into a set keyed by the template name derived from the child's
   * class name, so repeated paths collapse into one entry.
   */
  private static void buildTemplatePaths(TemplateComponent parent, Map<String, Set<String>> paths, TemplateJsDependencyManager jsDependencyManager, StringBuilder builder) {
    for (TemplateComponent child : parent.getChildrenTemplateComponents().values()) {
      String templateName = jsDependencyManager.getTemplateName(child.getClass().getName());
      Set<String> tpaths = (Set<String>) MapSequence.fromMap(paths).get(templateName);
      if (tpaths == null) {
        tpaths = (Set<String>) SetSequence.fromSet(new HashSet<String>());
        MapSequence.fromMap(paths).put(templateName, tpaths);
      }
      // getRefPath appends to the shared buffer, so it is cleared first. The path is copied out
      // with toString before recursing, because the recursion reuses the same buffer.
      builder.setLength(0);
      child.getRefPath(builder);
      SetSequence.fromSet(tpaths).addElement(StringInterner.intern(builder.toString()));
      buildTemplatePaths(child, paths, jsDependencyManager, builder);
    }
  }

  /**
   * Emits the ComponentRegistry2 and jQuery dependencies, then a deferred script whose ready
   * handler passes every collected name and its paths to cr.setTemplatePaths. Entries come out in
   * HashMap iteration order, not tree order.
   */
  private static void jsTemplatePaths(Map<String, Set<String>> paths, TBuilderContext builderContext) {
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.ComponentRegistry2", "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");

    builderContext.appendIndent();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.ComponentRegistry2", "jetbrains.mps.webr.jquery.jquery"));

    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("cr.setTemplatePaths([");
    boolean firstTemplate = true;
    // The first flags put commas between items only. With one name "a" holding paths "x" and "y",
    // the output is [{name: "a", paths: [{path: "x"},{path: "y"}]}].
    for (String name : MapSequence.fromMap(paths).keySet()) {
      if (!(firstTemplate)) {
        builderContext.append(",");
      } else {
        firstTemplate = false;
      }
      builderContext.append("{name: \"");
      // stringLiteral escapes the value for use inside a double-quoted JavaScript string.
      builderContext.append(BaseHtmlStringUtil.stringLiteral(name));
      builderContext.append("\", paths: [");
      boolean firstPath = true;
      for (String path : MapSequence.fromMap(paths).get(name)) {
        if (!(firstPath)) {
          builderContext.append(",");
        } else {
          firstPath = false;
        }
        builderContext.append("{path: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(path));
        builderContext.append("\"}");
      }
      builderContext.append("]}");
    }
    builderContext.append("]);");
    builderContext.appendNewLine();
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendNewLine();

    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Refresh variant for one template subtree. It ends with a script that passes the root's refresh
   * element to cr.onTemplateRefresh.
   */
  public static void addTemplatePaths(TBuilderContext builderContext, TemplateComponent root) {
    Map<String, Set<String>> paths = MapSequence.fromMap(new HashMap<String, Set<String>>());
    // buildTemplatePaths skips the node it starts from, so the root's own path has to be seeded
    // here.
    MapSequence.fromMap(paths).put(((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")).getTemplateName(root), SetSequence.fromSetAndArray(new HashSet<String>(), root.getRefPath()));
    buildTemplatePaths(root, paths, ((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")), new StringBuilder());
    jsTemplatePaths(paths, builderContext);

    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.ComponentRegistry2", "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");

    builderContext.appendIndent();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.ComponentRegistry2", "jetbrains.mps.webr.jquery.jquery"));

    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("cr.onTemplateRefresh(document.getElementById(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(root.getRefreshElementId()));
    builderContext.append("\"));");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendNewLine();

    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Full-page variant. The root of the current template must be a LayoutComponent, otherwise the
   * cast throws ClassCastException. The layout and its nested component are both seeded and
   * walked, and the output ends with cr.onDocumentLoad.
   */
  public static void addTemplatePaths(TBuilderContext builderContext) {
    LayoutComponent layout = (LayoutComponent) builderContext.getCurrentTemplateComponent().getRootTemplateComponent();
    TemplateComponent root = layout.getNestedTemplateComponent();

    Map<String, Set<String>> paths = MapSequence.fromMap(new HashMap<String, Set<String>>());
    MapSequence.fromMap(paths).put(((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")).getTemplateName(layout), SetSequence.fromSetAndArray(new HashSet<String>(), layout.getRefPath()));
    MapSequence.fromMap(paths).put(((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")).getTemplateName(root), SetSequence.fromSetAndArray(new HashSet<String>(), root.getRefPath()));

    StringBuilder builder = new StringBuilder();
    // Both walks can share one buffer because buildTemplatePaths clears it before each child.
    buildTemplatePaths(layout, paths, ((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")), builder);
    buildTemplatePaths(root, paths, ((TemplateJsDependencyManager) ServiceLocator.getBean("templateJsDependencyManager")), builder);
    jsTemplatePaths(paths, builderContext);

    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.ComponentRegistry2", "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");

    builderContext.appendIndent();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.ComponentRegistry2", "jetbrains.mps.webr.jquery.jquery"));

    builderContext.appendIndent();
    builderContext.append("$(document).ready(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("cr.onDocumentLoad();");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendNewLine();

    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Call this late in rendering: the elapsed time is taken at the moment of the call, so anything
   * written afterwards is not counted. The script goes into the "__JAVASCRIPT_CONTENT__" block and
   * swaps the element with id __RESPONSE_TIME_CONTENT__ for a plain text node.
   */
  public static void addResponseTimeJs(TBuilderContext builderContext) {
    builderContext.appendIndent();
    LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.htmlComponent.js.Debug", "jetbrains.mps.webr.jquery.jquery"));
    builderContext.appendNewLine();

    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

    builderContext.appendIndent();
    builderContext.append("$(\"#__RESPONSE_TIME_CONTENT__\").replaceWith(document.createTextNode(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(getFormatedNanons(System.nanoTime() - builderContext.getInitTime())));
    builderContext.append("\"));");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("info(\"End of the response\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Dividing by the double 1000000. keeps the fraction, and the "#" pattern rounds to a whole
   * number with no grouping. Example: 1234567890 ns becomes 1234.56789, which prints as "1235 ms".
   */
  private static String getFormatedNanons(long nanos) {
    return MessageFormat.format("{0,number,#} ms", new Object[]{nanos / 1000000.});
  }
}
