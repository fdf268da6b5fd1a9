/*
 * Renders the assignee block of the edit dialog. The block is written only when the issue has an
 * assignee field and holds the field editor from the stateless field manager, with
 * EditIssue.CF_PARAMS as its save handlers, followed by a 24-pixel avatar of the current assignee.
 * An instance is made through EditIssueAssingeeBuilder, and issue must be set there before render.
 * render passes the base class a callback that runs doRenderEditIssueAssingee.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class EditIssueAssingeeTemplate extends BaseTemplate {
  /**
   * Set only through the builder. It is dereferenced without a null check, so rendering without it
   * throws NullPointerException.
   */
  private EditIssue issue;

  protected EditIssueAssingeeTemplate() {
  }

  protected void init(EditIssueAssingeeTemplate.EditIssueAssingeeBuilder builder) {
    super.init(builder);
  }

  /**
   * When the issue has no assignee field this writes nothing at all, not even the wrapper div.
   */
  private final void doRenderEditIssueAssingee(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueAssingeeTemplate", "doRenderEditIssueAssingee"));
    }
    if (issue.hasAssigneeField()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-issue-edit-assignee\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The field editor comes from the statelessFieldManager bean for this issue and its assignee
      // field. It is included after increaseIndent, so its markup nests inside the div.
      include(((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).getTemplate(issue.getEntity(), issue.getAssigneeField(), EditIssue.CF_PARAMS), builderContext);
      builderContext.appendIndent();
      builderContext.append("<img class=\"sb-task-avatar\" width=\"24\" height=\"24\" src=\"");
      // The avatar URL is requested at size 24 to match the img width and height, and it is
      // HTML-escaped because it sits inside an attribute.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(issue.getAssignee(), "User")).getAvatarUrl(24, issue.getAssignee())));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/editIssue/EditIssueAssingeeTemplate", "render"));
    }
    // Forwards the outer callback through an anonymous IRenderable; the callback's own second
    // argument is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderEditIssueAssingee(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be an EditIssueAssingeeBuilder. The result is the instance the builder holds,
   * with init run on it.
   */
  public static EditIssueAssingeeTemplate build(BaseTemplate.Builder builder) {
    EditIssueAssingeeTemplate template = (EditIssueAssingeeTemplate) ((EditIssueAssingeeTemplate.EditIssueAssingeeBuilder) builder).template;
    template.init((EditIssueAssingeeTemplate.EditIssueAssingeeBuilder) builder);
    return template;
  }

  public static class EditIssueAssingeeBuilder extends BaseTemplate.Builder {

    protected EditIssueAssingeeBuilder(EditIssueAssingeeTemplate template) {
      super(template);
    }

    /**
     * Stores the issue on the wrapped template and returns this for chaining.
     */
    public EditIssueAssingeeTemplate.EditIssueAssingeeBuilder issue(EditIssue value) {
      ((EditIssueAssingeeTemplate) template).issue = value;
      return this;
    }


    /**
     * Each call creates a new template with issue unset.
     */
    public static EditIssueAssingeeTemplate.EditIssueAssingeeBuilder create() {
      EditIssueAssingeeTemplate.EditIssueAssingeeBuilder builder = new EditIssueAssingeeTemplate.EditIssueAssingeeBuilder(new EditIssueAssingeeTemplate());
      return builder;
    }
  }
}
