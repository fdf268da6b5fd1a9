/*
 * Renders a named textarea with the shared input class, writing its name, optional inline style
 * and text into the HTML escaped. When the height limit is positive, it also writes a script that
 * registers an expand listener for that element. The nested builder copies values into the
 * template's public fields, build then runs init, and render reads those fields. The inherited
 * name component's render receives a callback that emits this markup wherever the parent places
 * it.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class TextAreaComponentTemplate extends NameComponentTemplate {
  public String value;
  /**
   * Zero, the default when the builder never sets it, or any negative value leaves out the expand
   * script.
   */
  public int maxHeight;
  /**
   * Null or empty leaves out the style attribute altogether.
   */
  public String style;
  protected TextAreaComponentTemplate() {
  }
  protected void init(TextAreaComponentBuilder builder) {
    super.init(builder);
  }
  /**
   * The inheritor argument is accepted but never included, so no subclass content is rendered
   * inside the textarea markup.
   */
  private final void doRenderTextAreaComponent(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/TextAreaComponentTemplate", "doRenderTextAreaComponent"));
    }
    {
      builderContext.appendIndent();
      builderContext.append("<textarea id=\"");
      // The same escaped name is used for both id and form field name, so the script below can
      // look the element up by it.
      builderContext.append(HtmlStringUtil.html(this.name));
      builderContext.append("\" name=\"");
      builderContext.append(HtmlStringUtil.html(this.name));
      builderContext.append("\" class=\"jt-input\"");
      if (isNotEmpty_t49xjy_a0g0b(this.style)) {
        builderContext.append(" style=\"");
        builderContext.append(HtmlStringUtil.html(this.style));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(this.value));
      builderContext.append("</textarea>");
      builderContext.appendNewLine();
      // For maxHeight 200 the emitted call ends in "), 200);", passing the limit as a plain
      // integer.
      if (this.maxHeight > 0) {
        {
          builderContext.appendIndent();
          builderContext.append("<script type=\"text/javascript\">");
          builderContext.appendIndent();
          builderContext.append("Webr.component.ElementExpander.addExpandListener(document.getElementById(\"");
          // The name is escaped for a JavaScript string here, not for HTML, because it sits inside
          // a script call between the quotes written around it.
          builderContext.append(JsStringUtil.stringLiteral(this.name));
          builderContext.append("\"), ");
          builderContext.append(String.valueOf(this.maxHeight));
          builderContext.append(");");
          builderContext.appendNewLine();
          builderContext.append("</script>");
          builderContext.appendNewLine();
        }
      }
    }
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/TextAreaComponentTemplate", "render"));
    }
    // The outer callback travels on as the inheritor, and the anonymous renderable runs this
    // component's markup when the parent template invokes it.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable hole) {
        doRenderTextAreaComponent(builderContext, callback);
      }
    });
  }
  /**
   * Both casts throw ClassCastException if the builder was made for another template type. Init
   * runs only here, so all builder setters must be called before build.
   */
  public static TextAreaComponentTemplate build(Builder arg) {
    final TextAreaComponentTemplate result = (TextAreaComponentTemplate)arg.template;
    result.init((TextAreaComponentBuilder)arg);
    return result;
  }
  /**
   * Returns true only for a non-null string with at least one character, so "" and null both count
   * as empty.
   */
  public static boolean isNotEmpty_t49xjy_a0g0b(final String string) {
    return (string != null) && (string.length() > 0);
  }
  public static class TextAreaComponentBuilder extends NameComponentBuilder {
    protected TextAreaComponentBuilder(TextAreaComponentTemplate template) {
      super(template);
    }
    public TextAreaComponentBuilder value(final String value) {
      ((TextAreaComponentTemplate)this.template).value = value;
      return this;
    }
    public TextAreaComponentBuilder maxHeight(final int maxHeight) {
      ((TextAreaComponentTemplate)this.template).maxHeight = maxHeight;
      return this;
    }
    public TextAreaComponentBuilder style(final String style) {
      ((TextAreaComponentTemplate)this.template).style = style;
      return this;
    }
    public static TextAreaComponentBuilder create() {
      return new TextAreaComponentBuilder(new TextAreaComponentTemplate());
    }
  }
}
