/*
 * Writes a one-line summary of the issue held in the "issue" template parameter: the attachment
 * count, the comment count and the creation date, formatted for the person viewing the page. The
 * component has no event handlers and keeps no state. Every render, including a refresh of the
 * registered element id, reads the counts and the date from the entity again.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Summary line of an issue: the number of its attachments and comments and the date it was created.
 */
public class IssueAttachmentCommentsDate_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass up. The ones without a template name use "IssueAttachmentCommentsDate".
   */
  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueAttachmentCommentsDate", templateParameters);
  }

  public IssueAttachmentCommentsDate_HtmlTemplateComponent() {
    super(null, null, "IssueAttachmentCommentsDate");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id is the "id" parameter if there is one, and otherwise the full labeled name of "iacd".
    // The outer div takes its id from the same default, so a refresh replaces the whole line.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iacd"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("iacd"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("iacd"))));
    builderContext.append("\"");
    builderContext.append(" class=\"issue-summary-line\"");
    builderContext.append(">");
    // The labels are fixed English text, and a space after each closing span keeps the three parts
    // apart.
    builderContext.append("<span class=\"attachments-count\">Attachments: ");
    // The attachment count is the size of the issue's attachments query as QueryOperations.getSize
    // reports it, written through String.valueOf.
    builderContext.append(String.valueOf(QueryOperations.getSize(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getAttachments(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
    builderContext.append("</span> ");
    builderContext.append("<span class=\"comments-count\">Comments: ");
    // The comment count comes from IssueImpl.getCommentsCount on the issue, not from a query size
    // as the attachment count does.
    builderContext.append(String.valueOf(((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).getCommentsCount(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))));
    builderContext.append("</span> ");
    builderContext.append("<span class=\"created\">");
    // The "created" property is read with a null default and converted to the time zone of the
    // current user from CurrentUserResidence. It is then printed with the "humanDateTime"
    // formatter, so viewers in different time zones can see different dates for the same issue.
    builderContext.append(DateTimeOperations.print(DateTimeOperations.convert(((Long) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "created", null)), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null));
    builderContext.append("</span>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
