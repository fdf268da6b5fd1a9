/*
 * Renders the task cards for one row within one board column by including a TaskTemplate for each
 * task at a shared detail level. Tasks come from row.getTasks(column) as a TakeIterable. When its
 * iterator runs dry but the underlying source still has items, a HiddenTasksTemplate follows the
 * cards. A caller sets row, column and detailLevel on a TasksInColumnBuilder, passes it to build,
 * then renders.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.sprint.dto.Column;
import jetbrains.youtrack.agile.sprint.dto.Row;
import jetbrains.youtrack.agile.sprint.dto.TakeIterable;
import jetbrains.youtrack.agile.sprint.dto.TakeIterator;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TasksInColumnTemplate extends BaseTemplate {

  private Row row;
  private Column column;
  /**
   * Passed unchanged to every TaskTemplate built for this column.
   */
  private int detailLevel;

  protected TasksInColumnTemplate() {
  }

  protected void init(TasksInColumnBuilder __parent) {
    super.init(__parent);
  }

  private final void doRenderTasksInColumn(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "builderContext", "jetbrains/youtrack/agile/sprint/ui/TasksInColumnTemplate", "doRenderTasksInColumn"));
    }

    // A null iterable renders nothing at all, not even the hidden-tasks marker.
    TakeIterable<Task> iterable = row.getTasks(column);
    if (iterable != null) {

      TakeIterator<Task> iterator = iterable.iterator();

      // Each task gets its own fresh TaskBuilder; errorMessage is never set here, so these cards
      // emit no error script.
      while (iterator.hasNext()) {
        Task task = iterator.next();
        BaseTemplate.include(TaskTemplate.build(TaskTemplate.TaskBuilder.create()
          .task(task)
          .detailLevel(detailLevel)
        ), builderContext);
      }
      // Checked only after the loop: if hasNext is false but sourceHasNext reports more source
      // items, one hidden-tasks marker is appended.
      if (iterator.sourceHasNext()) {
        BaseTemplate.include(HiddenTasksTemplate.build(HiddenTasksTemplate.HiddenTasksBuilder.create()
        ), builderContext);
      }
    }
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "builderContext", "jetbrains/youtrack/agile/sprint/ui/TasksInColumnTemplate", "render"));
    }

    // BaseTemplate.render receives a wrapper that runs doRenderTasksInColumn with the original
    // callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _childRenderingRoot) {
        TasksInColumnTemplate.this.doRenderTasksInColumn(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a TasksInColumnBuilder around this template type, or the casts throw; init
   * runs after the setters.
   */
  public static TasksInColumnTemplate build(Builder builder) {
    TasksInColumnTemplate template = (TasksInColumnTemplate) builder.template;
    template.init((TasksInColumnBuilder) builder);
    return template;
  }

  public static class TasksInColumnBuilder extends BaseTemplate.Builder {

    protected TasksInColumnBuilder(TasksInColumnTemplate templateInstance) {
      super(templateInstance);
    }

    public TasksInColumnTemplate.TasksInColumnBuilder row(Row value) {
      ((TasksInColumnTemplate) template).row = value;
      return this;
    }

    public TasksInColumnTemplate.TasksInColumnBuilder column(Column value) {
      ((TasksInColumnTemplate) template).column = value;
      return this;
    }

    public TasksInColumnTemplate.TasksInColumnBuilder detailLevel(int value) {
      ((TasksInColumnTemplate) template).detailLevel = value;
      return this;
    }

    public static TasksInColumnTemplate.TasksInColumnBuilder create() {
      return new TasksInColumnBuilder(new TasksInColumnTemplate());
    }
  }
}
