/*
 * Renders the given content, then a script that makes that content's element editable in place
 * once the page is ready. The script finds the editor element by name, and init sets the name to
 * the content's id, which is how the script and the markup meet. The editable call receives a
 * function that stores the typed value in settings.data and returns it HTML-escaped. It also
 * receives options with localised Save and Cancel labels, a blur handler and a logging submit
 * handler.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InlineEditorTemplate extends NameComponentTemplate {
  /**
   * Must be set through the builder before build is called, because init reads its id.
   */
  public IdComponentTemplate content;
  private String saveUrl;
  private String loadUrl;
  protected InlineEditorTemplate() {
  }
  /**
   * Calls builder.name with the content's id before super.init, so base initialisation runs with
   * that name already applied. If no content was set, reading content.id throws
   * NullPointerException.
   */
  protected void init(InlineEditorBuilder builder) {
    builder.name(content.id);
    super.init(builder);
  }
  private final void doRenderInlineEditor(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InlineEditorTemplate", "doRenderInlineEditor"));
    }
    // The content is written first, so the element the script looks up already exists in the
    // markup.
    BaseTemplate.include(content, builderContext);
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var editor = byid(\"");
    // The name is JavaScript-escaped because it sits inside the double-quoted string passed to
    // byid.
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("editor.editable(function (value, settings) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("settings.data = value;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The value passes through a detached div as text and comes back as HTML, so markup the user
    // types is escaped before display: typing <b> yields &lt;b&gt;. An empty or otherwise falsy
    // value is returned unchanged.
    builderContext.append("return value && $(\"<div/>\").text(value).html();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // the l10n expressions are written out literally as ${l10n("...")}
    builderContext.append("}, {submit: l10n('");
    builderContext.append("${");
    builderContext.append("l10n");
    builderContext.append("(");
    builderContext.append("\"");
    builderContext.append("InlineEditor.Save");
    builderContext.append("\"");
    builderContext.append(")");
    builderContext.append("}");
    builderContext.append("'), cancel: l10n('");
    builderContext.append("${");
    builderContext.append("l10n");
    builderContext.append("(");
    builderContext.append("\"");
    builderContext.append("InlineEditor.Cancel");
    builderContext.append("\"");
    builderContext.append(")");
    builderContext.append("}");
    // data: editor.text() seeds the editor with the element's current text.
    builderContext.append("'), data: editor.text(), onblur: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Debug.info(\"on blur\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return \"cancel\";");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, onsubmit: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.component.Debug.info(\"submit\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the options object and the editable call. The nested increaseIndent and
    // decreaseIndent calls must stay balanced so that the closing handler lines return to the
    // original indentation.
    builderContext.append("}});");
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
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InlineEditorTemplate", "render"));
    }
    // The parent's render gets a wrapper that runs the body with the caller's callback as
    // inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderInlineEditor(builderContext, callback);
      }
    });
  }
  /**
   * The builder and the template must match; any other builder type fails the cast with
   * ClassCastException.
   */
  public static InlineEditorTemplate build(BaseTemplate.Builder builder) {
    InlineEditorTemplate template = (InlineEditorTemplate)builder.template;
    template.init((InlineEditorBuilder)builder);
    return template;
  }
  public static class InlineEditorBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected InlineEditorBuilder(InlineEditorTemplate template) {
      super(template);
    }
    /**
     * Must be called before build, since init reads content.id.
     */
    public InlineEditorBuilder content(IdComponentTemplate value) {
      ((InlineEditorTemplate)template).content = value;
      return this;
    }
    public InlineEditorBuilder saveUrl(String value) {
      ((InlineEditorTemplate)template).saveUrl = value;
      return this;
    }
    public InlineEditorBuilder loadUrl(String value) {
      ((InlineEditorTemplate)template).loadUrl = value;
      return this;
    }
    public static InlineEditorBuilder create() {
      return new InlineEditorBuilder(new InlineEditorTemplate());
    }
  }
}
