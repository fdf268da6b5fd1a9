/*
 * Renders a fixed div with the class sb-more-tasks. Its tooltip and its visible text are both
 * localized messages from the "localizer" bean. The template takes no parameters:
 * HiddenTasksBuilder.create() followed by build gives a ready template, and render runs
 * doRenderHiddenTasks through BaseTemplate.render.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class HiddenTasksTemplate extends BaseTemplate {
  protected HiddenTasksTemplate() {
  }

  protected void init(HiddenTasksTemplate.HiddenTasksBuilder builder) {
    super.init(builder);
  }

  private final void doRenderHiddenTasks(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/HiddenTasksTemplate", "doRenderHiddenTasks"));
    }
    builderContext.appendIndent();
    builderContext.append("<div title=\"");
    // localizedMsg returns a String. It is HTML-escaped here because it goes inside the title
    // attribute, whereas the body text below is written into the context by
    // localizedMsgForStatelessTemplateContent.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("HiddenTasks.To_show_more_tasks_per_column_change_agile_settings", new Object[]{
    })));
    builderContext.append("\" class=\"sb-more-tasks\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HiddenTasks.And_more", builderContext, new Object[]{
    });
    // There is no indent or newline between the opening tag, the text and this closing tag, so the
    // whole div is emitted on one line.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Delegates to BaseTemplate.render with an IRenderable that runs the body, and forwards the
   * caller's callback.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/HiddenTasksTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        HiddenTasksTemplate.this.doRenderHiddenTasks(builderContext, callback);
      }
    });
  }

  /**
   * Requires a HiddenTasksBuilder whose template is a HiddenTasksTemplate, or the casts fail.
   */
  public static HiddenTasksTemplate build(BaseTemplate.Builder builder) {
    HiddenTasksTemplate template = ((HiddenTasksTemplate)builder.template);
    template.init(((HiddenTasksTemplate.HiddenTasksBuilder)builder));
    return template;
  }

  public static class HiddenTasksBuilder extends BaseTemplate.Builder {
    protected HiddenTasksBuilder(HiddenTasksTemplate template) {
      super(template);
    }

    /**
     * Each call wraps a new template. With no setters, the template is ready as soon as build
     * runs.
     */
    public static HiddenTasksTemplate.HiddenTasksBuilder create() {
      return new HiddenTasksTemplate.HiddenTasksBuilder(new HiddenTasksTemplate());
    }
  }
}
