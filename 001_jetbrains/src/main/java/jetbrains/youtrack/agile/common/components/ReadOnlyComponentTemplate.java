/*
 * Renders a read-only custom field as a disabled anchor: the name becomes the link text and the
 * title becomes its tooltip. StatelessCustomFieldEditor.getReadOnlyTemplate fills it through
 * ReadOnlyComponentBuilder, using the wrapper's CSS class as color, the field name presentation as
 * title, the "class" parameter as cssClass and the value presentation as name. build finishes
 * setup, and render hands the markup step to the parent template as a callback.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReadOnlyComponentTemplate extends NameComponentTemplate {
  /**
   * Added to the class list unchanged, directly after "jt-prop-title sb-disabled".
   */
  protected String color;
  protected String title;
  /**
   * Optional extra classes; null is replaced by an empty string.
   */
  protected String cssClass;

  protected ReadOnlyComponentTemplate() {
  }

  protected void init(ReadOnlyComponentBuilder builder) {
    super.init(builder);
  }

  /**
   * For example, color "red" and cssClass "x" produce the class list "jt-prop-title sb-disabled
   * red x". Title and name pass through HtmlStringUtil.html, while the class parts are appended as
   * they are.
   */
  private final void doRenderReadOnlyComponent(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/ReadOnlyComponentTemplate", "doRenderReadOnlyComponent"));
    }
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-prop-title sb-disabled ");
    builderContext.append(this.color);
    builderContext.append(" ");
    builderContext.append(cssClass == null ? "" : this.cssClass);
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(this.title));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(this.name));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/ReadOnlyComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderReadOnlyComponent(builderContext, callback);
      }
    });
  }

  /**
   * The casts fail with ClassCastException unless the builder came from
   * ReadOnlyComponentBuilder.create or a subclass of it.
   */
  public static ReadOnlyComponentTemplate build(BaseTemplate.Builder builder) {
    ReadOnlyComponentTemplate template = (ReadOnlyComponentTemplate)builder.template;
    template.init((ReadOnlyComponentBuilder)builder);
    return template;
  }

  /**
   * Holds no state of its own; each setter casts the inherited template reference, writes the
   * field and returns this for chaining.
   */
  public static class ReadOnlyComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected ReadOnlyComponentBuilder(ReadOnlyComponentTemplate template) {
      super(template);
    }

    public ReadOnlyComponentBuilder color(String value) {
      ((ReadOnlyComponentTemplate)(this.template)).color = value;
      return this;
    }

    public ReadOnlyComponentBuilder title(String value) {
      ((ReadOnlyComponentTemplate)(this.template)).title = value;
      return this;
    }

    public ReadOnlyComponentBuilder cssClass(String value) {
      ((ReadOnlyComponentTemplate)(this.template)).cssClass = value;
      return this;
    }

    public static ReadOnlyComponentBuilder create() {
      return new ReadOnlyComponentBuilder(new ReadOnlyComponentTemplate());
    }
  }
}
