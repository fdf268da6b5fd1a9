/*
 * Builds the text of a bookmarklet: a self-invoking JavaScript function that creates a script
 * element pointing at the bookmarklet resource under a base URL, then appends it to the document
 * body. The script lines are written into a saved builder buffer and written back with an escape
 * kind, and ContentBuilder returns the result as a string.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.ArrayList;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.util.ApplicationManager;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.HostToBaseUrlConfiguration;

public class ScriptletBookmark {
  private static final String jsname = "js/charisma-bookmarklet";
  public ScriptletBookmark() {
  }
  /**
   * Takes the base URL from the hostToBaseUrlConfiguration bean and passes no project, so the
   * script URL has no query string.
   */
  public static String getContent() {
    return getContent(((HostToBaseUrlConfiguration)ServiceLocator.getBean("hostToBaseUrlConfiguration")).getBaseUrl(), null);
  }
  public static String getContent(final String baseUrl, final String project) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        LinkUtil.addScriptDependencies(builderContext, ListSequence.fromList(new ArrayList<>()));
        builderContext.saveBuffer();
        builderContext.appendIndent();
        builderContext.append("(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("var e = document.createElement(\"script\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("e.setAttribute(\"type\", \"text/javascript\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("e.setAttribute(\"src\", \"");
          // For base B and project P in non-debug mode, the source is
          // B/_resources/js/charisma-bookmarklet-min.js?p=P. With a null project the ?p= part is
          // dropped. The whole URL goes through JsStringUtil.stringLiteral before it is placed
          // between the quotes.
          builderContext.append(JsStringUtil.stringLiteral(baseUrl + "/_resources/" + getJsName() + ((project == null ? "" : "?p=" + project))));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("document.body.appendChild(e);");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}());");
        builderContext.appendNewLine();
        // Pairs with the saveBuffer call above. The buffered script is written back with the
        // escape kind named for single-line output with double quotes turned to single ones.
        builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES);
      }
    }, false);
  }
  /**
   * Debug mode gives js/charisma-bookmarklet.js; otherwise it gives
   * js/charisma-bookmarklet-min.js.
   */
  private static String getJsName() {
    return (ApplicationManager.isDebugMode() ? jsname : jsname + "-min") + ".js";
  }
}
