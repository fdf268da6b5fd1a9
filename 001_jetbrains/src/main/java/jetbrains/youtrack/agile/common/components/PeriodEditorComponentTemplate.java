/*
 * Renders a period custom field as an inline-editor link. The anchor text shows either the current
 * presentation or the empty-value text. Its attributes carry the raw value, the save handler and a
 * localized format hint for the client-side editor. Rendering nests inside NameComponentTemplate's
 * render, which writes this class's static dependencies before the anchor. All fields come from
 * PeriodEditorComponentBuilder setters before build(), and only cssClass has a fallback when null.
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

public class PeriodEditorComponentTemplate extends NameComponentTemplate {
  private String title;
  private String presentation;
  private String value;
  private String onSave;
  private String emptyValueText;
  private String cssClass;
  private String example;
  /**
   * Chooses the anchor text: true shows the escaped emptyValueText, and false shows presentation.
   */
  private boolean empty;

  protected PeriodEditorComponentTemplate() {
  }

  protected void init(PeriodEditorComponentBuilder builder) {
    super.init(builder);
  }

  private final void doRenderPeriodEditorComponent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/PeriodEditorComponentTemplate", "doRenderPeriodEditorComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<a title=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\"");
    // A null cssClass falls back to cui-inline-editor-link-default; a given class replaces that
    // default rather than adding to it.
    if (cssClass != null) {
      builderContext.append(" class=\"");
      builderContext.append(cssClass);
      builderContext.append("\"");
    } else {
      builderContext.append(" class=\"cui-inline-editor-link-default\"");
    }
    builderContext.append(" onclick=\"charisma.SimpleComponentSupport.showInlineEditor(this, '");
    // The localizer bean is looked up on every render. The example is HTML-escaped and placed into
    // the message's {0} placeholder, and the result becomes a JavaScript string literal inside the
    // single-quoted onclick argument.
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PeriodEditorComponent.Wrong_format_Ex_{0}", new Object[]{HtmlStringUtil.html(example)})));
    builderContext.append("');\" data-onsave=\"");
    builderContext.append(HtmlStringUtil.html(onSave));
    builderContext.append("\" data-value=\"");
    builderContext.append(HtmlStringUtil.html(value));
    // onSave, value and emptyValueText are each HTML-escaped as attribute values; empty-value
    // lacks the data- prefix the other two use.
    builderContext.append("\" empty-value=\"");
    builderContext.append(HtmlStringUtil.html(emptyValueText));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Raised for the anchor body and lowered right after it, so the closing tag returns to the
    // opening indent.
    builderContext.increaseIndent();
    {
      if (empty) {
        builderContext.append(HtmlStringUtil.html(emptyValueText));
      } else {
        builderContext.append(presentation);
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/PeriodEditorComponentTemplate", "render"));
    }
    // The callback makes NameComponentTemplate's render include this anchor after the dependency
    // includes, and the caller's callback is forwarded as inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderPeriodEditorComponent(builderContext, callback);
      }
    });
  }


  /**
   * Expects a builder from PeriodEditorComponentBuilder.create(); init here only defers to
   * NameComponentTemplate.init, which sets the id from the name.
   */
  public static PeriodEditorComponentTemplate build(BaseTemplate.Builder builder) {
    PeriodEditorComponentTemplate template = (PeriodEditorComponentTemplate) builder.template;
    template.init((PeriodEditorComponentBuilder) builder);
    return template;
  }

  /**
   * Setters write into the template and return this; name() comes from NameComponentBuilder, and
   * empty stays false when its setter is not called.
   */
  public static class PeriodEditorComponentBuilder extends NameComponentBuilder {


    protected PeriodEditorComponentBuilder(PeriodEditorComponentTemplate template) {
      super(template);
    }

    public PeriodEditorComponentBuilder title(String title) {
      ((PeriodEditorComponentTemplate) this.template).title = title;
      return this;
    }

    public PeriodEditorComponentBuilder presentation(String presentation) {
      ((PeriodEditorComponentTemplate) this.template).presentation = presentation;
      return this;
    }

    public PeriodEditorComponentBuilder value(String value) {
      ((PeriodEditorComponentTemplate) this.template).value = value;
      return this;
    }

    public PeriodEditorComponentBuilder onSave(String onSave) {
      ((PeriodEditorComponentTemplate) this.template).onSave = onSave;
      return this;
    }

    public PeriodEditorComponentBuilder emptyValueText(String emptyValueText) {
      ((PeriodEditorComponentTemplate) this.template).emptyValueText = emptyValueText;
      return this;
    }

    public PeriodEditorComponentBuilder cssClass(String cssClass) {
      ((PeriodEditorComponentTemplate) this.template).cssClass = cssClass;
      return this;
    }

    public PeriodEditorComponentBuilder example(String example) {
      ((PeriodEditorComponentTemplate) this.template).example = example;
      return this;
    }

    public PeriodEditorComponentBuilder empty(boolean empty) {
      ((PeriodEditorComponentTemplate) this.template).empty = empty;
      return this;
    }
    public static PeriodEditorComponentBuilder create() {
      return new PeriodEditorComponentBuilder(new PeriodEditorComponentTemplate());
    }
  }
}
