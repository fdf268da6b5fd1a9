/*
 * Renders a wrapper div holding a labeled checkbox named useCompleteBacklogHierarhy, with a
 * localized label and tooltip and the value taken from a boolean field. Callers use it in a fixed
 * order. create() builds a fresh template inside a new builder, and value() stores the flag on
 * that template. build() casts and initialises the template, and render() hands the body renderer
 * to BaseTemplate.render.
 */
package jetbrains.youtrack.agile.settings;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompleteBackogHierarhySelectorTemplate extends BaseTemplate {
  /**
   * Stays false unless the builder's value() is called, so the checkbox receives the string
   * "false" by default.
   */
  private boolean value;

  protected CompleteBackogHierarhySelectorTemplate() {
  }

  protected void init(CompleteBackogHierarhySelectorBuilder builder) {
    super.init(builder);
  }

  private void doRenderCompleteBackogHierarhySelector(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-agile-dlg-backlog-hierarhy-wrp\">");
    // The label and tooltip are looked up through the "localizer" bean on every render. The
    // boolean reaches the checkbox as the text "true" or "false" through Boolean.toString.
    BaseTemplate.include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create()
        .label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CompleteBackogHierarhySelector.Complete_backlog_hiearhy", new Object[]{}))
        .labelCss("sb-agile-dlg-backlog-hierarhy-label")
        .title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CompleteBackogHierarhySelector.If_checked_backlog_will_show_complete_tasks_hierarhy_even_if_task_doesn_t_match_it", new Object[]{}))
        .value(Boolean.toString(value))
        .name("useCompleteBacklogHierarhy")), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The body is wrapped in an IRenderable so the base render controls when it is written. The
    // outer callback is captured and passed on as the inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderCompleteBackogHierarhySelector(builderContext, callback);
      }
    });
  }

  public static CompleteBackogHierarhySelectorTemplate build(BaseTemplate.Builder builder) {
    // Works only when the builder's template is this class, and build() passes a builder of
    // another type straight to init. Otherwise a cast fails with ClassCastException.
    CompleteBackogHierarhySelectorTemplate template = (CompleteBackogHierarhySelectorTemplate) builder.template;
    template.init((CompleteBackogHierarhySelectorBuilder) builder);
    return template;
  }

  public static class CompleteBackogHierarhySelectorBuilder extends BaseTemplate.Builder {
    protected CompleteBackogHierarhySelectorBuilder(CompleteBackogHierarhySelectorTemplate template) {
      super(template);
    }

    public CompleteBackogHierarhySelectorBuilder value(boolean value) {
      ((CompleteBackogHierarhySelectorTemplate) template).value = value;
      return this;
    }

    public static CompleteBackogHierarhySelectorBuilder create() {
      // Each call creates its own template, so two builders never share field values.
      return new CompleteBackogHierarhySelectorBuilder(new CompleteBackogHierarhySelectorTemplate());
    }
  }
}
