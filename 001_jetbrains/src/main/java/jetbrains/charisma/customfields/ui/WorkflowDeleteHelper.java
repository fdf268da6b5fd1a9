/*
 * Builds an HTML warning fragment that names a deleted item's type and lists the workflow rules
 * that will stop working, and returns that fragment as a string produced by a ContentBuilder
 * callback.
 */
package jetbrains.charisma.customfields.ui;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class WorkflowDeleteHelper {
  public WorkflowDeleteHelper() {
  }

  /**
   * The type label and each rule name go through HtmlStringUtil.html before output, so their text
   * is escaped. Rules appear in the iteration order of workflowRuleNames. An empty iterable still
   * produces the div, the sentence and an empty ol.
   */
  public static String getUsagesMessage(final Iterable<String> workflowRuleNames, final String type) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("After you delete the ");
        builderContext.append(HtmlStringUtil.html(type));
        builderContext.append(" the following rules will stop working:");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<ol>");
        builderContext.appendNewLine();
        // Each increaseIndent is later matched by a decreaseIndent, so list items sit one level
        // deeper and the builder ends at its starting indent.
        builderContext.increaseIndent();
        for (String ruleName : workflowRuleNames) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.append(HtmlStringUtil.html(ruleName));
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ol>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
