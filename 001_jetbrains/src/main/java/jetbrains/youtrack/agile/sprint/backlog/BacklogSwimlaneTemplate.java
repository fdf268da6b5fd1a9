/*
 * Writes one backlog row as a div with the task's summary, id and depth class, holding a drag
 * handle with the issue link and summary. It then calls itself through include() for each subtask,
 * with the level raised by one. A row is built with
 * BacklogSwimlaneBuilder.create().swimlane(task).level(n), passed to build(), and then rendered.
 * The task must be set before rendering, because rendering reads it throughout. The builder writes
 * straight into its template, so each row needs its own builder.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

/**
 * Renders a swimlane issue of the backlog and then, recursively, its subtasks one level deeper.
 */
public class BacklogSwimlaneTemplate extends BaseTemplate {
  /**
   * The issue being rendered, set through the builder and read for its summary, id, entity and
   * subtasks.
   */
  private Task task;
  /**
   * Depth is shown through the sb-backlog-task-level-N class; top-level tasks use 0.
   */
  private int level = 0;

  protected BacklogSwimlaneTemplate() {
  }

  protected void init(BacklogSwimlaneBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("UnusedParameters")
  private void doRenderBacklogSwimlane(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Fails fast, naming the parameter and method in the message, before any output is written.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/backlog/BacklogSwimlaneTemplate", "doRenderBacklogSwimlane"));
    }
    builderContext.appendIndent();
    builderContext.append("<div swimlane=\"");
    // The swimlane attribute marks only top-level rows, which are those at level 0.
    builderContext.append(HtmlStringUtil.html(level == 0));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(task.getSummary()));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(task.getIssueId()));
    builderContext.append("\" class=\"sb-task sb-backlog-task ");
    // Example: a task at level 2 gets the class sb-task sb-backlog-task sb-backlog-task-level-2.
    builderContext.append("sb-backlog-task-level-" + level);
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only top-level rows get the swimlane icon; subtasks leave it out.
    if (level == 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-backlog-swimlane-ico\"></div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-backlog-feature-in sb-task-drag-handle ");
    // Dragging is offered only if the current user may update issues in this task's project. The
    // check runs for each task as it renders.
    builderContext.append((((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ISSUE, ((IssueImpl) DnqUtils.getPersistentClassInstance(task.getEntity(), "Issue")).getProject(task.getEntity()), CurrentUserResidence.getResident()) ? "sb-can-move" : ""));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-backlog-task-id\" href=\"");
    // The issue link is built from the issue id as a query parameter and escaped for the
    // attribute.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", task.getIssueId(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    // The visible link text is the same id, escaped separately as element content.
    builderContext.append(HtmlStringUtil.html(task.getIssueId()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-backlog-task-summary\">");
    builderContext.append(HtmlStringUtil.html(task.getSummary()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The two decreases match the two increases above, one for each nested div, so the indent
    // returns to where the row began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Subtasks are written after this task's div closes, so the markup is flat and nesting shows
    // only through the level class.
    for (Task child : task.getSubtasks()) {
      builderContext.appendIndent();
      // Each child gets a fresh builder and template, so its task and level never touch this row's
      // fields. Example: a top-level task A with subtask B, where B has subtask C, writes A at
      // level 0, then B at level 1, then C at level 2, each after the previous row's closing div.
      include(BacklogSwimlaneTemplate.build(BacklogSwimlaneTemplate.BacklogSwimlaneBuilder.create().swimlane(child).level(this.level + 1)), builderContext);
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable __callback) {
    // The same null check as in doRenderBacklogSwimlane, made before the base render is called.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/backlog/BacklogSwimlaneTemplate", "render"));
    }
    // The row is written from a callback that is handed to the base render.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderBacklogSwimlane(builderContext, __callback);
      }
    });
  }

  /**
   * The builder must come from BacklogSwimlaneBuilder.create(), or the casts fail.
   */
  public static BacklogSwimlaneTemplate build(BaseTemplate.Builder builder) {
    // Casting first gives one typed reference that is used for both init and the return.
    BacklogSwimlaneTemplate template = ((BacklogSwimlaneTemplate) builder.template);
    template.init(((BacklogSwimlaneBuilder) builder));
    return template;
  }

  public static class BacklogSwimlaneBuilder extends BaseTemplate.Builder {
    protected BacklogSwimlaneBuilder(BacklogSwimlaneTemplate template) {
      super(template);
    }

    /**
     * A row needs this call, because rendering reads the task at every step and fails without one.
     */
    public BacklogSwimlaneBuilder swimlane(final Task value) {
      ((BacklogSwimlaneTemplate) template).task = value;
      return this;
    }

    /**
     * Left at 0 when not called.
     */
    public BacklogSwimlaneBuilder level(final int value) {
      ((BacklogSwimlaneTemplate) template).level = value;
      return this;
    }

    public static BacklogSwimlaneBuilder create() {
      // Each call creates a new template, so builders are never shared between rows.
      return new BacklogSwimlaneBuilder(new BacklogSwimlaneTemplate());
    }
  }
}
