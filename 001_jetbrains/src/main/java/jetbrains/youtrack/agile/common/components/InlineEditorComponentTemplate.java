/*
 * Renders one link that shows a field value and, when clicked, calls the client-side
 * showInlineEditor routine to edit the value in place. The builder setters fill the five private
 * fields directly on the template, build initialises and returns it, and render writes the link
 * through the parent's render by way of a body callback. The save hook and the empty-value text
 * reach the browser as the data-onsave and empty-value attributes of the link.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class InlineEditorComponentTemplate extends NameComponentTemplate {
  /**
   * Tooltip text, HTML-escaped into the title attribute.
   */
  private String title;
  /**
   * Text shown inside the link, HTML-escaped so it displays as text.
   */
  private String value;
  /**
   * Client-side save hook, HTML-escaped into data-onsave.
   */
  private String onSave;
  private String emptyValueText;
  /**
   * When null, the link gets cui-inline-editor-link-default; otherwise this value is written as
   * given.
   */
  private String cssClass;

  protected InlineEditorComponentTemplate() {
  }

  protected void init(InlineEditorComponentBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the whole link on one indented line, followed by a newline.
   */
  private final void doRenderInlineEditorComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InlineEditorComponentTemplate", "doRenderInlineEditorComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<a title=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\"");
    if (cssClass != null) {
      builderContext.append(" class=\"");
      builderContext.append(cssClass);
      builderContext.append("\"");
    } else {
      builderContext.append(" class=\"cui-inline-editor-link-default\"");
    }
    builderContext.append(" onclick=\"charisma.SimpleComponentSupport.showInlineEditor(this, '");
    // The wrong-format message is looked up from the localizer bean on every render. It is then
    // JavaScript-escaped so it fits inside the single-quoted argument of the onclick handler.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("InlineEditorComponent.Wrong_format", new Object[0])));
    builderContext.append("');\" data-onsave=\"");
    builderContext.append(HtmlStringUtil.html(onSave));
    builderContext.append("\" empty-value=\"");
    builderContext.append(HtmlStringUtil.html(emptyValueText));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/InlineEditorComponentTemplate", "render"));
    }
    // The parent's render gets a wrapper that runs the body with the caller's callback as
    // inheritor, ignoring the second argument the parent passes in.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderInlineEditorComponent(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template back and initialises it. The builder passed must be an
   * InlineEditorComponentBuilder.
   */
  public static InlineEditorComponentTemplate build(BaseTemplate.Builder builder) {
    InlineEditorComponentTemplate template = (InlineEditorComponentTemplate) builder.template;
    template.init((InlineEditorComponentBuilder) builder);
    return template;
  }

  public static class InlineEditorComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected InlineEditorComponentBuilder(InlineEditorComponentTemplate template) {
      super(template);
    }

    /**
     * Each setter assigns one field on the shared template and returns the builder, which allows
     * the chained calls used in InlineCustomFieldEditor.
     */
    public InlineEditorComponentBuilder title(String value) {
      ((InlineEditorComponentTemplate) template).title = value;
      return this;
    }

    public InlineEditorComponentBuilder value(String value) {
      ((InlineEditorComponentTemplate) template).value = value;
      return this;
    }

    public InlineEditorComponentBuilder onSave(String value) {
      ((InlineEditorComponentTemplate) template).onSave = value;
      return this;
    }

    public InlineEditorComponentBuilder emptyValueText(String value) {
      ((InlineEditorComponentTemplate) template).emptyValueText = value;
      return this;
    }

    public InlineEditorComponentBuilder cssClass(String value) {
      ((InlineEditorComponentTemplate) template).cssClass = value;
      return this;
    }

    public static InlineEditorComponentBuilder create() {
      return new InlineEditorComponentBuilder(new InlineEditorComponentTemplate());
    }
  }
}
