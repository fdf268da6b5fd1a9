/*
 * Renders one agile-board task card as HTML into a TemplateBuilderContext, optionally preceded by
 * a script that pops up an error message. A caller gets a TaskBuilder from create(), sets task,
 * detailLevel and errorMessage on the template it wraps, and passes the builder to build(), which
 * runs init. render then wraps doRenderTask in an IRenderable handed to BaseTemplate.render. The
 * detail level decides which parts appear, and nested pieces such as issue id, assignee, tags and
 * field values come from other templates included into the same context.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManager;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.sprint.dto.BoardTask;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class TaskTemplate extends BaseTemplate {

  /**
   * Task to render; it must be set before rendering, because doRenderTask dereferences it without
   * a check.
   */
  private Task task;
  /**
   * Compared against DETAIL_LEVEL_MINIMAL and DETAIL_LEVEL_DETAILED; any other value gives the
   * middle layout, with the title strip and details row but no description or subtasks.
   */
  private int detailLevel;
  /**
   * Optional; when null or empty, no script block is emitted.
   */
  private String errorMessage;

  /**
   * Instances come from TaskBuilder.create, which pairs a fresh template with its builder.
   */
  protected TaskTemplate() {
  }

  /**
   * Called from build once the builder's setters have filled the fields; it only forwards to
   * BaseTemplate.init.
   */
  protected void init(TaskBuilder __parent) {
    super.init(__parent);
  }

  /**
   * Each increaseIndent below is matched by a decreaseIndent before its closing tag, so the
   * indentation is back at its starting level after the card.
   */
  private final void doRenderTask(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskTemplate", "doRenderTask"));
    }

    // With errorMessage null or "", isNotEmpty returns false, so no script is written and the card
    // starts directly.
    if (isNotEmpty_cplh27_a0a0a0b(errorMessage)) {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      //  wait until the page is ready, then show the error message after a short delay

      builderContext.appendIndent();
      builderContext.append("$(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("window.setTimeout(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      // The message goes through JsStringUtil.stringLiteral before it is placed between the double
      // quotes of the JavaScript string.
      builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
      builderContext.append(JsStringUtil.stringLiteral(errorMessage));
      builderContext.append("\");");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, 10);");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // Emits an indented empty line only; it carries no markup.
      builderContext.append("");
      builderContext.appendNewLine();
      // This decrease pairs with the increase after the opening script tag, so </script> lines up
      // with <script>.
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();
    // The outer div carries the issue id as its DOM id and the entity id in the iid attribute, so
    // the card can be found either way.
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(task.getIssueId()));
    builderContext.append("\"");
    builderContext.append(" ");
    builderContext.append("class=\"sb-task ");
    // sb-can-move is added only when the current user holds UPDATE_ISSUE on the project of the
    // task's issue; otherwise an empty string leaves just the base class.
    builderContext.append(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_ISSUE, ((IssueImpl) DnqUtils.getPersistentClassInstance(task.getEntity(), "Issue")).getProject(task.getEntity()), CurrentUserResidence.getResident())
      ? "sb-can-move" : "");
    builderContext.append(" ");
    // In minimal mode the whole card is the drag handle, because the title strip that otherwise
    // carries sb-task-drag-handle is not rendered.
    builderContext.append(detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL ? "sb-task-drag-handle" : "");
    builderContext.append("\" ");
    builderContext.append("iid=\"");
    builderContext.append(HtmlStringUtil.html(task.getEntity().getId().toString()));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    {
      // The title strip holds estimation, issue id and the agile color field and is skipped in
      // minimal mode, where the issue id moves into the inner block instead.
      if (detailLevel != AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL) {
        builderContext.appendIndent();
        builderContext.append("<div title=\"");
        // The tooltip text is looked up by key from the localizer bean.
        builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Task.Double_click_to_edit_task")));
        builderContext.append("\"");
        builderContext.append(" ");
        builderContext.append("class=\"sb-task-title sb-task-shadow sb-task-drag-handle ");
        builderContext.append("sb-" + task.getCssClass());
        builderContext.append("\">");
        builderContext.appendNewLine();

        builderContext.increaseIndent();
        {
          // The estimation template is included only when the task has an estimation field.
          if (!EntityOperations.equals(task.getEstimationField(), null)) {
            BaseTemplate.include(task.getEstimationFieldTemplate(), builderContext);
          }
          BaseTemplate.include(TaskIssueIdTemplate.build(TaskIssueIdTemplate.TaskIssueIdBuilder.create()
            .task(task)
          ), builderContext);
          // For the color field, a template from the stateless field manager is preferred; without
          // one, the project custom field's value presentation is written as text after the
          // separator.
          if (!EntityOperations.equals(task.getAgileColorProjectField(), null)) {
            builderContext.appendIndent();
            builderContext.append("<span class=\"jt-prop-separator\"></span>");
            builderContext.appendNewLine();
            if (((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).hasTemplate(task.getAgileColorProjectField())) {
              BaseTemplate.include(((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).getTemplate(task.getEntity(), task.getAgileColorProjectField(), null), builderContext);
            } else {
              builderContext.append(HtmlStringUtil.html(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(task.getAgileColorProjectField(), "ProjectCustomField")).getValuePresentation(task.getEntity(), task.getAgileColorProjectField())));
            }
          }
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-task-in sb-task-shadow sb-task-drag-handle ");
      // Minimal mode adds the color class here, since the title strip that otherwise shows it is
      // absent; for example, a getCssClass result of x gives "sb-task-in-minimal sb-x".
      builderContext.append(detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL ? "sb-task-in-minimal sb-" + task.getCssClass() : "");
      builderContext.append("\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();
      {
        // Exactly one of the next two includes runs: the assignee outside minimal mode, the issue
        // id inside it.
        if (detailLevel != AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL) {
          BaseTemplate.include(TaskAssigneeTemplate.build(TaskAssigneeTemplate.TaskAssigneeBuilder.create()
            .task(task)
          ), builderContext);
        }
        if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL) {
          BaseTemplate.include(TaskIssueIdTemplate.build(TaskIssueIdTemplate.TaskIssueIdBuilder.create()
            .task(task)
          ), builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-task-summary ");
        builderContext.append(detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL ? "sb-task-summary_minimal" : "");
        builderContext.append("\">");
        // In minimal mode getSummary receives true and the summary div also gets the
        // sb-task-summary_minimal modifier.
        builderContext.append(HtmlStringUtil.html(task.getSummary(detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL)));
        builderContext.append("</div>");
        builderContext.appendNewLine();

        // The description and the subtask list appear only at the DETAILED level.
        if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"sb-task-description\">");
          builderContext.append(HtmlStringUtil.html(task.getDescription()));
          builderContext.append("</div>");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("<ol class=\"sb-task-subtasks ");
          // The dotted top border is added only when there is at least one subtask; an empty list
          // still renders an empty <ol>.
          builderContext.append(!task.getSubtasks().isEmpty() ? "brd-top-dotted" : "");
          builderContext.append("\">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          {
            for (Task subtask : task.getSubtasks()) {
              builderContext.appendIndent();
              builderContext.append("<li ");
              builderContext.append("class=\"sb-task-subtask-item ");
              // At this level the task must be a BoardTask, or the cast throws ClassCastException;
              // subtasks it reports as not visible get the unrelated class.
              builderContext.append(((BoardTask) task).isVisibleSubtask(subtask) ? "" : "sb-task-subtask-item-unrelated");
              builderContext.append("\" ");
              builderContext.append("id=\"");
              builderContext.append(HtmlStringUtil.html(subtask.getIssueId()));
              builderContext.append("\">");
              builderContext.appendNewLine();

              builderContext.increaseIndent();
              {
                // A resolved subtask has its summary wrapped in an sb-issue-resolved span, while
                // an unresolved one writes the bare summary inline, with no indent or newline.
                if (((IssueImpl) DnqUtils.getPersistentClassInstance(subtask.getEntity(), "Issue")).isResolved(subtask.getEntity())) {
                  builderContext.appendIndent();
                  builderContext.append("<span class=\"sb-issue-resolved\">");
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(subtask.getEntity(), "summary", String.class, null)));
                  builderContext.append("</span>");
                  builderContext.appendNewLine();
                } else {
                  builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(subtask.getEntity(), "summary", String.class, null)));
                }
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</li>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</ol>");
          builderContext.appendNewLine();
        }
        // Details row: a separator plus a value for each field from getCustomFieldsToShowOnCard,
        // then the tags template for the issue.
        if (detailLevel != AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"sb-task-details\">");
          builderContext.appendNewLine();

          builderContext.increaseIndent();
          {
            for (Entity field : task.getCustomFieldsToShowOnCard()) {
              builderContext.appendIndent();
              builderContext.append("<span class=\"jt-prop-separator\"></span>");
              builderContext.appendNewLine();
              // As with the color field, a field manager template wins; otherwise
              // getCustomFieldPresentation fills a jt-prop-title span.
              if (((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).hasTemplate(field)) {
                BaseTemplate.include(((StatelessFieldsManager) ServiceLocator.getBean("statelessFieldManager")).getTemplate(task.getEntity(), field, null), builderContext);
              } else {
                builderContext.appendIndent();
                builderContext.append("<span class=\"jt-prop-title\">");
                builderContext.append(task.getCustomFieldPresentation(field));
                builderContext.append("</span>");
                builderContext.appendNewLine();
              }
            }
            BaseTemplate.include(TaskTagsTemplate.build(TaskTagsTemplate.TaskTagsBuilder.create()
              .issue(task.getEntity())
            ), builderContext);
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer card div opened with the issue id.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "builderContext", "jetbrains/youtrack/agile/sprint/ui/TaskTemplate", "render"));
    }

    // BaseTemplate.render receives a wrapper whose render calls doRenderTask with the original
    // callback as inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _childRenderingRoot) {
        TaskTemplate.this.doRenderTask(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a TaskBuilder wrapping a TaskTemplate, or the casts throw; init runs here,
   * after the setters have filled the fields.
   */
  public static TaskTemplate build(Builder builder) {
    TaskTemplate template = (TaskTemplate) builder.template;
    template.init((TaskBuilder) builder);
    return template;
  }

  /**
   * True only for a non-null string of length one or more, so "" counts as empty.
   */
  public static boolean isNotEmpty_cplh27_a0a0a0b(String value) {
    return (value != null) && (value.length() > 0);
  }

  /**
   * The fluent setters write straight into the wrapped template, so the object build returns
   * carries whatever values were set.
   */
  public static class TaskBuilder extends BaseTemplate.Builder {

    protected TaskBuilder(TaskTemplate templateInstance) {
      super(templateInstance);
    }

    public TaskTemplate.TaskBuilder task(Task value) {
      ((TaskTemplate) template).task = value;
      return this;
    }

    public TaskTemplate.TaskBuilder detailLevel(int value) {
      ((TaskTemplate) template).detailLevel = value;
      return this;
    }

    public TaskTemplate.TaskBuilder errorMessage(String value) {
      ((TaskTemplate) template).errorMessage = value;
      return this;
    }

    /**
     * Each call starts a fresh template, so two cards never share field values through a builder.
     */
    public static TaskTemplate.TaskBuilder create() {
      return new TaskBuilder(new TaskTemplate());
    }
  }
}
