/*
 * Renders the attachments area of the edit dialog. A wrapper div marks whether there are
 * attachments. If the current user holds CREATE_ATTACHMENT_ISSUE in the issue's project, an attach
 * button follows, with an AddFileCommandTemplate dropdown. Each permitted attachment then gets a
 * thumbnail link and a name link. All attachment reads go through EditIssue.getSecuredAttachments,
 * so the checks and the loop share one cached, permission-filtered list.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.panel.attachment.FilePreviewFactory;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class EditIssueAttachmentsTemplate extends BaseTemplate {
  /**
   * Set only through the builder and dereferenced without a null check during rendering.
   */
  private EditIssue issue;

  protected EditIssueAttachmentsTemplate() {
  }

  protected void init(EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder builder) {
    super.init(builder);
  }

  /**
   * The wrapper div is always written, even when the user cannot attach and there are no
   * attachments.
   */
  private final void doRenderEditIssueAttachments(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueAttachmentsTemplate", "doRenderEditIssueAttachments"));
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-issue-edit-attachments ");
    // The wrapper gets sb-issue-no-attachments when the filtered list is empty, otherwise
    // has-attachments.
    builderContext.append(QueryOperations.isEmpty(issue.getSecuredAttachments()) ? "sb-issue-no-attachments" : "has-attachments");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The permission is checked for the current resident user against the issue's project. Without
    // it the attach controls are skipped, but existing attachments are still listed.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ATTACHMENT_ISSUE, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue.getEntity(), "Issue")).getProject(issue.getEntity()), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-issue-edit-add-attach ");
      // Adds sb-issue-edit-has-attach only when attachments exist; otherwise an empty string is
      // appended.
      builderContext.append(!(QueryOperations.isEmpty(issue.getSecuredAttachments())) ? "sb-issue-edit-has-attach" : "");
      builderContext.append("\"><span class=\"yt-attach-to-edit-issue-dialog yt-attach_file sb-btn-light sb-border-left3 sb-issue-edit-attach-btn-l ");
      // The left button gets sb-toolbar-btn-last only when the applet cannot be used.
      builderContext.append(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).canUseApplet() ? "" : "sb-toolbar-btn-last");
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("EditIssueAttachments.Attach_file", builderContext, new Object[0]);
      builderContext.append("</span>");
      // The dropdown's configurationClass is the same yt-attach-to-edit-issue-dialog class carried
      // by the button span, so the button and every menu entry share that class.
      include(AddFileCommandTemplate.build(AddFileCommandTemplate.AddFileCommandBuilder.create().configurationClass("yt-attach-to-edit-issue-dialog")), builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    if (!(QueryOperations.isEmpty(issue.getSecuredAttachments()))) {

      // One wrapper per attachment, in the order of the cached list.
      for (Entity attachment : issue.getSecuredAttachments()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-issue-edit-attach-wrp\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a target=\"_blank\" class=\"sb-issue-edit-attach-thumb\" href=\"");
          // FilePreviewFactory picks a preview handler for each attachment. It is called anew for
          // the URL, the thumbnail and the name link, so three times per attachment.
          builderContext.append(HtmlStringUtil.html(FilePreviewFactory.getPreviewForFile(attachment).getAttachmentUrl(attachment)));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<img width=\"50\" height=\"32\" src=\"");
            // The thumbnail source from the same preview handler is escaped and shown at a fixed
            // 50 by 32 pixels.
            builderContext.append(HtmlStringUtil.html(FilePreviewFactory.getPreviewForFile(attachment).getThumbnail(attachment)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<div class=\"sb-issue-edit-attach-name\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<a target=\"_blank\" class=\"sb-issue-edit-attach-link\" href=\"");
            builderContext.append(HtmlStringUtil.html(FilePreviewFactory.getPreviewForFile(attachment).getAttachmentUrl(attachment)));
            builderContext.append("\">");
            // The name is read as a String with null as the default and is escaped before output.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attachment, "name", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // Closes the wrapper indent opened right after the wrapper div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueAttachmentsTemplate", "render"));
    }
    // Forwards the outer callback through an anonymous IRenderable; the callback's own second
    // argument is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditIssueAttachments(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be an EditIssueAttachmentsBuilder. It returns the instance the builder holds,
   * after init.
   */
  public static EditIssueAttachmentsTemplate build(BaseTemplate.Builder builder) {
    EditIssueAttachmentsTemplate template = (EditIssueAttachmentsTemplate) ((EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder) builder).template;
    template.init((EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder) builder);
    return template;
  }

  public static class EditIssueAttachmentsBuilder extends BaseTemplate.Builder {

    protected EditIssueAttachmentsBuilder(EditIssueAttachmentsTemplate template) {
      super(template);
    }

    /**
     * Stores the issue on the wrapped template and returns this for chaining.
     */
    public EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder issue(EditIssue value) {
      ((EditIssueAttachmentsTemplate) template).issue = value;
      return this;
    }


    /**
     * Each call creates a new template with issue unset.
     */
    public static EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder create() {
      EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder builder = new EditIssueAttachmentsTemplate.EditIssueAttachmentsBuilder(new EditIssueAttachmentsTemplate());
      return builder;
    }
  }
}
