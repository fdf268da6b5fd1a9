/*
 * Renders the comments of the entity in the "issue" template parameter as a printable HTML
 * fragment. The fragment has a toggle button with "Hide comments" and "Show comments" spans, a
 * block holding the "Issue Comments" heading, and a table with one row per comment. renderTemplate
 * reads the issue's "comments" association twice: once to decide whether anything is written at
 * all, and again to emit the rows. All markup is appended to the TBuilderContext in order, and
 * each increaseIndent is paired with a decreaseIndent so that output indentation follows tag
 * nesting. getTemplateComponent hands out instances and reuses an old child of the same name when
 * the builder has a current component.
 */
package jetbrains.charisma.smartui.print;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class PrintIssueComments_HtmlTemplateComponent extends TemplateComponent {

  public PrintIssueComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssueComments_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // No controller and no parent are given, so this builds a root component under the fixed name
    // "PrintIssueComments"; the no-argument form below does the same without parameters.
    super(null, null, "PrintIssueComments", templateParameters);
  }

  public PrintIssueComments_HtmlTemplateComponent() {
    super(null, null, "PrintIssueComments");
  }

  /**
   * Replaces the executor field inherited from TemplateComponent with a new
   * InheritTransactionExecutor on every call.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // If the issue has no comments, nothing is written: no button, no heading and no empty table.
    // The cast requires the "issue" parameter to hold an Entity.
    if (!QueryOperations.isEmpty(new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "comments")))) {
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      // The cn attribute carries the component's ref path for "commentsToggler"; the heading div
      // and the comments div use the same pattern with their own labels.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentsToggler"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id comes from the labeled input name, is passed through checkId, and is HTML-escaped
      // before it is written into the attribute.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentsToggler"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button button\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The "Hide" span starts visible and the "Show" span starts with class hidden, so the page
      // opens with the comments shown.
      builderContext.append("<span id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("ct_h")));
      builderContext.append("\">Hide comments</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"hidden\" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("ct_s")));
      builderContext.append("\">Show comments</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueCommentsTitle"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueCommentsTitle"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<h3>Issue Comments</h3>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueComments"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueComments"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel-content\"");
      builderContext.append(" style=\"padding-bottom: 0\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\" class=\"tableComments\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Comments come back in association order. The association is queried again here instead of
      // reusing the result from the emptiness check.
      for (Entity comment : new StaticTypedIterableDecorator("IssueComment", AssociationSemantics.getToMany((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "comments"))) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"first\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div>");
        // The author's visible name comes from the "author" link through UserImpl and is
        // HTML-escaped. The author is looked up twice: once to get the persistent class and once
        // as the argument.
        builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(comment, "author"), "User")).getVisibleName(AssociationSemantics.getToOne(comment, "author"))));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div>");
        // The "created" property is read as a Long timestamp, converted into the JVM's default
        // time zone, and formatted with the "humanDateTime" formatter. This output is appended
        // without HtmlStringUtil.html.
        builderContext.append(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(comment, "created", null), DateTimeZone.getDefault()), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"comment\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // When the comment is not accessible, its text cell stays empty, but the row still shows
        // the author and date.
        if (((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(comment)) {
          builderContext.appendIndent();
          // The comment text is run through the wiki processor, with the comment's own issue set
          // for issue links. The processed markup is appended as-is, without the html() escaping
          // used for the author name.
          builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(((IssueCommentImpl)DnqUtils.getPersistentClassInstance(comment, "IssueComment")).getText(comment))).setIssueLinkissue(AssociationSemantics.getToOne(comment, "issue")).processSafe(builderContext));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // These three decreases undo the three increases made for the div, table and tbody before
      // the loop, so later output returns to the starting indent.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Nothing is bound here because the template only produces output and takes no input.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * On a Demand Template Component Builder
   *
   * @param builderContext     a template builder context
   * @param templateName       a template name
   * @param templateParameters a template parameters list
   * @return a template component instance
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    // When a current component exists, an old child registered under templateName is reused;
    // otherwise a new child is created with the current component as parent. When there is no
    // current component, a root instance with the default name is built and templateName is
    // ignored.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null)
        templateComponent = new PrintIssueComments_HtmlTemplateComponent(currentTemplateComponent, templateName);
    } else
      templateComponent = new PrintIssueComments_HtmlTemplateComponent();
    // Parameters are set on both new and reused instances, so a reused component renders the newly
    // passed issue.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
