/*
 * Renders a task's issue id as a single link to its issue page, with CSS classes taken from the
 * task and from the issue's resolved state. A caller builds it with
 * TaskIssueIdBuilder.create().task(...), passes the builder to build, and calls render, which runs
 * doRenderTaskIssueId through BaseTemplate.
 */
package jetbrains.youtrack.agile.sprint.ui;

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

public class TaskIssueIdTemplate extends BaseTemplate {
  /**
   * Must be set through TaskIssueIdBuilder.task before render; the body dereferences it without a
   * null check.
   */
  private Task task;

  protected TaskIssueIdTemplate() {
  }

  protected void init(TaskIssueIdTemplate.TaskIssueIdBuilder builder) {
    super.init(builder);
  }

  private final void doRenderTaskIssueId(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskIssueIdTemplate", "doRenderTaskIssueId"));
    }
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The href points at the "Issue" template, with the issue id converted into the issueId
    // parameter by the typeConvertManager bean.
    builderContext.append(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", this.task.getIssueId(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))}));
    builderContext.append("\" class=\"sb-task-issue-ref ");
    // The task's CSS class always sits between two spaces in the class list, so an unresolved
    // issue ends the attribute with a trailing space.
    builderContext.append(task.getCssClass());
    builderContext.append(" ");
    // The resolved check runs on the task's issue entity through the Issue persistent class.
    builderContext.append(((IssueImpl)DnqUtils.getPersistentClassInstance(task.getEntity(), "Issue")).isResolved(this.task.getEntity()) ? "sb-is-resolved" : "");
    builderContext.append("\">");
    // The visible link text is the escaped issue id.
    builderContext.append(HtmlStringUtil.html(task.getIssueId()));
    builderContext.append("</a>");
    builderContext.appendNewLine();

  }

  /**
   * Wraps the body in an IRenderable so BaseTemplate controls when it runs. The caller's callback
   * reaches the body as the inheritor argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskIssueIdTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderTaskIssueId(builderContext, callback);
      }
    });
  }

  /**
   * The builder's template is cast to this class, so a builder made for another template type
   * throws ClassCastException.
   */
  public static TaskIssueIdTemplate build(BaseTemplate.Builder builder) {
    TaskIssueIdTemplate template = (TaskIssueIdTemplate)builder.template;
    template.init((TaskIssueIdTemplate.TaskIssueIdBuilder)builder);
    return template;
  }

  /**
   * Each builder holds one fresh template instance, and task writes into it and returns the
   * builder for chaining.
   */
  public static class TaskIssueIdBuilder extends BaseTemplate.Builder {
    protected TaskIssueIdBuilder(TaskIssueIdTemplate template) {
      super(template);
    }

    public TaskIssueIdTemplate.TaskIssueIdBuilder task(Task value) {
      ((TaskIssueIdTemplate)this.template).task = value;
      return this;
    }

    public static TaskIssueIdTemplate.TaskIssueIdBuilder create() {
      return new TaskIssueIdTemplate.TaskIssueIdBuilder(new TaskIssueIdTemplate());
    }
  }
}
