/*
 * Renders the backlog container: an empty-state message when there are no tasks, one
 * BacklogTaskTemplate per top-level task, and a "more" link when the backlog was cut off. Callers
 * use BacklogContentBuilder.create(), then backlog(...), then build(), which runs init before
 * rendering. render hands the body to the base class wrapped in an IRenderable.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class BacklogContentTemplate extends BaseTemplate {
  /**
   * Set only through the builder; rendering reads its task list, which must not be null.
   */
  private Backlog backlog;

  protected BacklogContentTemplate() {
  }

  protected void init(BacklogContentBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("UnusedParameters")
  private void doRenderBacklogContent(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/backlog/BacklogContentTemplate", "doRenderBacklogContent"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"backlogTasks\" class=\"sb-backlog-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The empty check only adds the message; the loop below then runs zero times.
    if (backlog.getTasks().size() <= 0) {
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<span class=\"bold\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Backlog.Backlog_is_empty", builderContext);
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    for (BacklogTask task : backlog.getTasks()) {
      builderContext.appendIndent();
      // Each task template renders its own subtasks starting from level 0, so only top-level tasks
      // are iterated here.
      include(BacklogTaskTemplate.build(BacklogTaskTemplate.BacklogTaskBuilder.create().task(task)), builderContext);
      builderContext.appendNewLine();
    }
    if (backlog.getHasMoreTasks()) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"sb-more-backlogitems\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a>");
      // The localized text is HTML-escaped before it is appended.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileMessages.And_more")));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable __callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/backlog/BacklogContentTemplate", "render"));
    }
    // The base class decides when the body runs; the anonymous IRenderable forwards to
    // doRenderBacklogContent and passes the caller's callback as inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderBacklogContent(builderContext, __callback);
      }
    });
  }

  /**
   * Takes back the template the builder created and initializes it; the builder must be a
   * BacklogContentBuilder or the cast fails.
   */
  public static BacklogContentTemplate build(BaseTemplate.Builder builder) {
    BacklogContentTemplate template = ((BacklogContentTemplate) builder.template);
    template.init(((BacklogContentBuilder) builder));
    return template;
  }

  public static class BacklogContentBuilder extends BaseTemplate.Builder {
    protected BacklogContentBuilder(BacklogContentTemplate template) {
      super(template);
    }

    public BacklogContentBuilder backlog(final Backlog value) {
      ((BacklogContentTemplate) template).backlog = value;
      return this;
    }

    public static BacklogContentBuilder create() {
      return new BacklogContentBuilder(new BacklogContentTemplate());
    }
  }
}
