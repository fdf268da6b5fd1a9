/*
 * Holds the view data for a workflow rule entity: its name, its script and its stored HTML. The
 * HTML is first passed through the wiki HTML processor with a fixed class filter, and then a span
 * marking the rule type is inserted before the third div tag. All fields are public and are set
 * once in the constructor.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.wiki.processor.runtime.HtmlTextWikiProcessor;
import jetbrains.mps.webr.wiki.processor.runtime.HtmlTextWikiProcessorMarkup;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.jetbrains.annotations.NotNull;

import webr.framework.textBuilder.TBuilderContext;

public class WorkflowRuleViewData {
  /**
   * These are the only class names passed to the class filter used when the rule HTML is
   * processed.
   */
  private static final String[] ALLOWED_WORKFLOW_HTML_CLASSES = {"nodes", "n-empty", "n-bigstart", "n-bigend", "n-indent", "n-line",
    "n-vertical", "n-pright", "n-pleft", "n-leaf", "n-horizontal"};
  public Entity rule;
  public String name;
  public String script;
  public String html;

  public WorkflowRuleViewData(@NotNull Entity rule) {
    this.rule = rule;
    name = (String) PrimitiveAssociationSemantics.get(rule, "name", String.class, null);
    script = PrimitiveAssociationSemantics.getBlobAsString(rule, "script");

    // Sanitizing happens before the type span is inserted, so the span's class is not subject to
    // the filter. A null blob becomes null after sanitizing and then "", so html is never null.
    html = insertRuleTypeTag(rule, sanitizeWorkflowHtml(PrimitiveAssociationSemantics.getBlobAsString(rule, "html")));
  }

  /**
   * HTML with fewer than three "<div" occurrences is returned unchanged, without a type span.
   */
  private static String insertRuleTypeTag(Entity rule, String html) {
    if (html == null || html.length() == 0) {
      return "";
    }

    // the rule type marker goes right before the third <div
    int index = findNthSubstring(html, "<div", 3);
    if (index != -1) {
      // The checks run in order and the last matching one wins. For example, a rule that is both
      // an action rule and a scheduled rule gets "sc-rule". If no check matches, a span with an
      // empty class is still inserted.
      String ruleTypeClass = "";
      if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isStatemachineRule(rule)) {
        ruleTypeClass = "sm-rule";
      }
      if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isStatelessRule(rule)) {
        ruleTypeClass = "sl-rule";
      }
      if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isActionRule(rule)) {
        ruleTypeClass = "a-rule";
      }
      if (((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WorkflowRule")).isScheduledRule(rule)) {
        ruleTypeClass = "sc-rule";
      }
      String ruleTypeHtml = "<span class=\"" + ruleTypeClass + "\"></span>";

      // Example: for "<div><div><div>x" the third match is at index 10, which gives "<div><div>"
      // followed by the span and then "<div>x".
      return html.substring(0, index) + ruleTypeHtml + html.substring(index);
    }
    return html;
  }

  /**
   * Returns the start index of the n-th occurrence, or -1 if there are fewer than n. For n of zero
   * or less the loop never runs and the result is -1.
   */
  private static int findNthSubstring(String source, String toFind, int n) {
    int index = -1;
    int i = 0;
    while (i < n) {
      // Each search starts one past the previous match, so the first search starts at 0 and
      // overlapping occurrences are counted.
      index = source.indexOf(toFind, index + 1);
      if (index == -1) {
        return -1;
      }
      i++;
    }
    return index;
  }

  private static String sanitizeWorkflowHtml(final String html) {
    if (html == null) {
      return null;
    }
    String result = null;
    result = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext _cb) {
        _cb.appendIndent();
        // The processed markup comes from processSafe with the class filter, and it is framed by
        // an indent before it and a newline after it.
        _cb.append(((HtmlTextWikiProcessorMarkup) HtmlTextWikiProcessor.getInstance().createProcessor(html)).setHtmlTextWikiProcessor_attributeManufacture(AttrManufactures.classFilter(ALLOWED_WORKFLOW_HTML_CLASSES)).processSafe(_cb));
        _cb.appendNewLine();
      }
    }, false);
    return result;
  }
}
