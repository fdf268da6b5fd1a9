/*
 * Renders a task's assignee as a linked avatar or, when no one is assigned, as an empty
 * placeholder. A caller configures it with TaskAssigneeBuilder.create().task(...), passes the
 * builder to build, and calls render, which runs doRenderTaskAssignee through BaseTemplate. With
 * an assignee, an anchor carrying a name, login and email tooltip and a 24-pixel avatar is
 * written. Its href to the user page is added only when READ access to the assignee's profile is
 * granted. Without an assignee, a placeholder div is written only if the task has an assignee
 * field; otherwise the method writes nothing.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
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

public class TaskAssigneeTemplate extends BaseTemplate {
  /**
   * Must be set through TaskAssigneeBuilder.task before rendering; the body dereferences it with
   * no null check.
   */
  private Task task;

  protected TaskAssigneeTemplate() {
  }

  protected void init(TaskAssigneeTemplate.TaskAssigneeBuilder builder) {
    super.init(builder);
  }

  private final void doRenderTaskAssignee(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskAssigneeTemplate", "doRenderTaskAssignee"));
    }
    // EntityOperations.equals against null serves as the presence test for the assignee entity.
    if (!EntityOperations.equals(this.task.getAssignee(), null)) {
      builderContext.appendIndent();
      builderContext.append("<a target=\"_blank\" title=\"");
      // The tooltip text is escaped, because a user's name or email may contain quotes or angle
      // brackets.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(task.getAssignee(), "User")).getVisibleNameWithLoginAndEmail(this.task.getAssignee())));
      builderContext.append("\" class=\"sb-task-header-assignee\"");
      // The profile is reached through the assignee's "profile" association, once to get its
      // persistent class and once as the entity checked. If READ is not granted, the anchor has no
      // href but still shows the avatar.
      if (((UserProfileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.task.getAssignee(), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(this.task.getAssignee(), "profile"))) {
        builderContext.append(" href=\"");
        // The link targets the "User" template with the login as the userLogin parameter. A login
        // that cannot be read falls back to "<no user>", and the resulting URL is escaped for the
        // attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(task.getAssignee(), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The fixed 24x24 size matches the 24 passed to getAvatarUrl below, so changing one means
      // changing the other.
      builderContext.append("<img class=\"sb-task-avatar\" width=\"24\" height=\"24\" src=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(task.getAssignee(), "User")).getAvatarUrl(24, this.task.getAssignee())));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if (this.task.hasAssigneeField()) {
      builderContext.appendIndent();
      builderContext.append("<div title=\"");
      // The tooltip is the field's nullValueText, with null as the default when it is not set.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(task.getAssigneeField(), "nullValueText", String.class, null)));
      builderContext.append("\" class=\"sb-task-header-assignee\"></div>");
      builderContext.appendNewLine();
    }

  }

  /**
   * Wraps the body in an IRenderable for BaseTemplate. The caller's callback is passed on as the
   * inheritor argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskAssigneeTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderTaskAssignee(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template to this class, so a builder from another template type throws
   * ClassCastException.
   */
  public static TaskAssigneeTemplate build(BaseTemplate.Builder builder) {
    TaskAssigneeTemplate template = (TaskAssigneeTemplate)builder.template;
    template.init((TaskAssigneeTemplate.TaskAssigneeBuilder)builder);
    return template;
  }

  /**
   * create makes a fresh template for each builder, and task writes into it and returns the
   * builder for chaining.
   */
  public static class TaskAssigneeBuilder extends BaseTemplate.Builder {
    protected TaskAssigneeBuilder(TaskAssigneeTemplate template) {
      super(template);
    }

    public TaskAssigneeTemplate.TaskAssigneeBuilder task(Task value) {
      ((TaskAssigneeTemplate)this.template).task = value;
      return this;
    }

    public static TaskAssigneeTemplate.TaskAssigneeBuilder create() {
      return new TaskAssigneeTemplate.TaskAssigneeBuilder(new TaskAssigneeTemplate());
    }
  }
}
