/*
 * Renders an empty named div and a script that turns the div into a jQuery UI datepicker showing
 * two months once the page is ready. The template is configured through its builder and created
 * with build. It is rendered by handing a body callback to the parent's render, and that callback
 * writes the markup.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class InlineCalendarComponentTemplate extends NameComponentTemplate {
  protected InlineCalendarComponentTemplate() {
  }
  protected void init(InlineCalendarComponentBuilder builder) {
    super.init(builder);
  }
  /**
   * The name is HTML-escaped for the id attribute but JavaScript-escaped inside the selector
   * string, because each context needs its own escaping. For a name of cal, the emitted expression
   * evaluates to "#cal".
   */
  private final void doRenderInlineCalendarComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InlineCalendarComponentTemplate", "doRenderInlineCalendarComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    // increaseIndent and decreaseIndent are paired so that only the datepicker call sits one level
    // deeper, and the output after it returns to the starting indentation.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("$(\"#\" + \"");
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\").datepicker({numberOfMonths: 2});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InlineCalendarComponentTemplate", "render"));
    }
    // The parent's render receives a wrapper instead of the caller's callback. The wrapper runs
    // the body with the captured callback as inheritor and ignores the second argument the parent
    // supplies.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderInlineCalendarComponent(builderContext, callback);
      }
    });
  }
  /**
   * The builder writes straight into the template instance it created, so build only casts that
   * instance back, runs init and returns it. A builder of another type fails the cast with
   * ClassCastException.
   */
  public static InlineCalendarComponentTemplate build(BaseTemplate.Builder builder) {
    InlineCalendarComponentTemplate template = (InlineCalendarComponentTemplate)builder.template;
    template.init((InlineCalendarComponentBuilder)builder);
    return template;
  }
  public static class InlineCalendarComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected InlineCalendarComponentBuilder(InlineCalendarComponentTemplate template) {
      super(template);
    }
    /**
     * Each call creates a new template, so every builder configures its own instance.
     */
    public static InlineCalendarComponentBuilder create() {
      return new InlineCalendarComponentBuilder(new InlineCalendarComponentTemplate());
    }
  }
}
