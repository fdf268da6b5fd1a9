/*
 * Writes a CSS rule and a jQuery ready handler that attach a Webr.component.Calendar popup to the
 * element whose id is the inherited name. No input element is written here; the script finds the
 * element by id once the page is ready. Clicking the input opens the calendar, and the
 * DateSelected event writes the chosen date back into the input as text. The inherited builder
 * supplies name and the other settings, and render hands doRenderCalendarInputComponent to the
 * parent template.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

@SuppressWarnings("unused")
public class CalendarInputComponentTemplate extends InputComponentTemplate {

  protected CalendarInputComponentTemplate() {}

  protected void init(CalendarInputComponentBuilder builder) {
    super.init(builder);
  }

  private final void doRenderCalendarInputComponent(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/CalendarInputComponentTemplate", "doRenderCalendarInputComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<style type=\"text/css\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The rule raises .popup elements to z-index 1002, above content that uses lower stacking
    // values such as dialog layers.
    builderContext.append(HtmlStringUtil.html(".popup {z-index: 1002;}"));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</style>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    // No newline precedes this, so the ready handler starts on the same line as the opening script
    // tag.
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // getElementById takes the id as plain text, so names that contain characters special in
    // jQuery selectors, such as dots, still match.
    builderContext.append("var input = $(document.getElementById(\"");
    // name is escaped as a JavaScript string so it can sit between the surrounding double quotes.
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\"));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // A registered component instance means a calendar is already attached, so running the script
    // again leaves one Calendar per input.
    builderContext.append("if (input.data(Webr.component.ComponentRegistry.COMPONENT_INSTANCE) == null) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // input.get(0) passes the raw DOM element to the Calendar constructor rather than the jQuery
    // wrapper.
    builderContext.append("var calendar = new Webr.component.Calendar(input.get(0));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("input.click(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("calendar.show();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // The handler reads value.value, builds a Date from it and shows it in toDateString form,
    // replacing any text typed into the input.
    builderContext.append("}).bind(\"DateSelected\", function (event, value) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(this).val(new Date(value.value).toDateString());");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    // Two newlines in a row leave a blank line in the generated script before the handler's
    // closing brace.
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    // Appended without indentation, so the closing tag starts at the left edge.
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/CalendarInputComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        CalendarInputComponentTemplate.this.doRenderCalendarInputComponent(builderContext, callback);
      }
    });
  }

  public static CalendarInputComponentTemplate build(BaseTemplate.Builder builder) {
    CalendarInputComponentTemplate template = ((CalendarInputComponentTemplate)builder.template);
    template.init(((CalendarInputComponentBuilder)builder));
    return template;
  }

  /**
   * Adds no setters of its own; all configuration comes from InputComponentBuilder, and create
   * pairs it with a new template.
   */
  public static class CalendarInputComponentBuilder extends InputComponentTemplate.InputComponentBuilder {

    protected CalendarInputComponentBuilder(CalendarInputComponentTemplate template) {
      super(template);
    }

    public static CalendarInputComponentBuilder create() {
      return new CalendarInputComponentBuilder(new CalendarInputComponentTemplate());
    }
  }
}
