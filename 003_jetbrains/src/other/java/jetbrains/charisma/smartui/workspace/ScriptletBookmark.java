/*
 * Generates the JavaScript bookmarklet that, when run in a page, adds a script element loading the
 * bookmarklet resource from a tracker base URL. The snippet for the configured base URL is cached
 * in static fields and rebuilt only when that URL changes. The public-tracker variant uses a fixed
 * project code and is built on every call.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.ArrayList;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.ObjectUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.HostToBaseUrlConfiguration;

public class ScriptletBookmark {

  /**
   * Cached snippet for currentBaseUrl; getContent() replaces both together.
   */
  private static String jscontent;
  private static String jsname = "js/charisma-bookmarklet";
  private static String publicTrackerHome = "http://www.tracker.example/tracker";
  private static String publicTrackerCharismaCode = "JT";
  private static String currentBaseUrl;

  public static String getContent() {
    // Null-safe comparison, so the first call with a non-null configured URL always builds the
    // snippet.
    if (!(ObjectUtils.equals(currentBaseUrl, ((HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration")).getBaseUrl()))) {
      currentBaseUrl = ((HostToBaseUrlConfiguration) ServiceLocator.getBean("hostToBaseUrlConfiguration")).getBaseUrl();
      jscontent = getContent(currentBaseUrl, null);
    }
    return jscontent;
  }

  public static String getPublicTrackerContent() {
    return getContent(publicTrackerHome, publicTrackerCharismaCode);
  }

  /**
   * A non-null project adds a "?p=" query parameter. For example, base URL B, project JT and debug
   * mode off give the source B/_resources/js/charisma-bookmarklet-min.js?p=JT.
   */
  public static String getContent(final String baseUrl, final String project) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        LinkUtil.addScriptDependencies(builderContext, ListSequence.<String>fromList(new ArrayList<String>()));
        // Output between saveBuffer and restoreBuffer is captured and rewritten with the
        // single-line, double-to-single-quotes escape kind before ContentBuilder returns it as a
        // string.
        builderContext.saveBuffer();
        builderContext.appendIndent();
        builderContext.append("(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("var e = document.createElement(\"script\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("e.setAttribute(\"type\", \"text/javascript\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("e.setAttribute(\"src\", \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(baseUrl + "/_resources/" + jetbrains.charisma.smartui.workspace.ScriptletBookmark.getJsName() + (project == null ? "" : "?p=" + project)));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.body.appendChild(e);");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}());");
        builderContext.appendNewLine();
        builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES);
      }
    }, false);
  }

  private static String getJsName() {
    // Debug mode loads the full script and otherwise the "-min" variant; the ".js" suffix is added
    // in both cases.
    return (((CentralManager) ServiceLocator.getBean("centralManager")).isAppDebugMode() ? jsname : jsname + "-min") + ".js";
  }
}
