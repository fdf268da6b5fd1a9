/*
 * Renders the body of the edit-issue dialog by writing fixed markup around a series of included
 * sub-templates. init sets up the base dialog with the CSS class "sb-issue-edit-dlg", the id
 * "editIssueDialog" and hidden buttons, then hands over to BaseDialogTemplate. doRenderEditIssue
 * writes, in order: the assignee part, a star icon, a link to the issue page, tags, the summary, a
 * two-column block holding the description and custom fields, attachments, and comments. Each
 * sub-template gets either the EditIssue wrapper or the entity from getEntity(), depending on what
 * its builder accepts. The issue field must be set through the builder before render.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.BaseDialogTemplate;
import jetbrains.youtrack.agile.sprint.ui.TaskTagsTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class EditIssueTemplate extends BaseDialogTemplate {
  /**
   * Wrapper that supplies both the issue entity and the issue id used in the link; it stays null
   * unless the builder sets it.
   */
  private EditIssue issue;

  protected EditIssueTemplate() {
  }

  protected void init(final EditIssueBuilder builder) {
    // The dialog settings are put on the builder before super.init, so the base dialog is
    // initialised with them.
    builder.css("sb-issue-edit-dlg").id("editIssueDialog").hideButtons(true);
    super.init(builder);
  }

  /**
   * The inheritor argument is not read. Each include builds a fresh sub-template through its own
   * builder and renders it into this same context, so the output order follows the order of the
   * calls.
   */
  private final void doRenderEditIssue(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueTemplate", "doRenderEditIssue"));

    include(EditIssueAssingeeTemplate.build(EditIssueAssingeeTemplate.EditIssueAssingeeBuilder.create().issue(issue)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<span class=\"ico sb-issue-star star ");
    // The star gets the "active" class when isStarred returns true for the issue entity.
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance(issue.getEntity(), "Issue")).isStarred(issue.getEntity()) ? "active" : "");
    builderContext.append(" ");
    // Disabling depends on the current resident user, not on the issue: a guest gets "sb-disabled"
    // even on an issue they could otherwise see.
    builderContext.append(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) ? "sb-disabled" : "");
    builderContext.append("\"></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a target=\"_blank\" href=\"");
    // Builds the URI of the "Issue" page template, with issueId as a query parameter converted
    // through the "typeConvertManager" bean. The URI is HTML-escaped for the href, and
    // target="_blank" opens it in a new window.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", issue.getIssueId(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\" class=\"sb-issue-edit-id\">");
    // The link text is the issue's id taken from the entity, not the wrapper's getIssueId value
    // used in the URL.
    builderContext.append(HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue.getEntity(), "Issue")).getId(issue.getEntity())));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    include(TaskTagsTemplate.build(TaskTagsTemplate.TaskTagsBuilder.create().issue(issue.getEntity())), builderContext);
    include(EditIssueSummaryTemplate.build(EditIssueSummaryTemplate.EditIssueSummaryBuilder.create().issue(issue.getEntity())), builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper sb-clearfix-after\">");
    builderContext.appendNewLine();
    // increaseIndent and decreaseIndent change only the whitespace of the output. Each increase
    // here is matched by a decrease below, so the indent returns to its starting level after the
    // block.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-edit-center\">");
    // The description goes in the center column and the custom fields in the east column; both sit
    // inside the clearfix wrapper opened above.
    include(EditIssueDescriptionTemplate.build(EditIssueDescriptionTemplate.EditIssueDescriptionBuilder.create().issue(issue.getEntity())), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // tabindex="-1" lets script focus the east column while leaving it out of the keyboard tab
    // order.
    builderContext.append("<div class=\"sb-issue-edit-east\" tabindex=\"-1\" id=\"editIssueCustomFields\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-edit-east__content\">");
    // Custom fields, attachments and comments take the EditIssue wrapper, while the tags, summary
    // and description sub-templates take the bare entity.
    include(EditIssueCustomFieldsTemplate.build(EditIssueCustomFieldsTemplate.EditIssueCustomFieldsBuilder.create().issue(issue)), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Attachments are written after the two-column wrapper closes and before the comments section.
    include(EditIssueAttachmentsTemplate.build(EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder.create().issue(issue)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-edit-south\">");
    include(EditIssueCommentsTemplate.build(EditIssueCommentsTemplate.EditIssueCommentsBuilder.create().issue(issue)), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if(builderContext == null)
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueTemplate", "render"));

    // The caller's callback is forwarded as the inheritor of doRenderEditIssue, and the
    // BaseDialogTemplate render decides when the body is written.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        doRenderEditIssue(builderContext, callback);
      }
    });
  }

  /**
   * The cast succeeds only for builders made by EditIssueBuilder.create; init then applies the
   * dialog settings to that builder.
   */
  public static EditIssueTemplate build(final Builder builder) {
    EditIssueTemplate template = (EditIssueTemplate)builder.template;
    template.init((EditIssueBuilder)builder);
    return template;
  }

  public static class EditIssueBuilder extends BaseDialogBuilder {
    protected EditIssueBuilder(final EditIssueTemplate template) {
      super(template);
    }

    public EditIssueBuilder issue(final EditIssue value) {
      ((EditIssueTemplate)template).issue = value;
      return this;
    }

    public static EditIssueBuilder create() {
      return new EditIssueBuilder(new EditIssueTemplate());
    }
  }
}
