/*
 * Renders a property as a disabled anchor whose text is the name and whose tooltip is the title,
 * with extra classes taken from color and cssClass. A caller fills the fields through
 * PeriodReadOnlyComponentBuilder, turns the builder into a template with build, and then calls
 * render. render passes the markup step to the parent template as a callback, so the anchor is
 * written wherever NameComponentTemplate.render runs that callback. The builder and its template
 * share state: every setter writes straight into the template the builder was created with.
 */
package jetbrains.youtrack.agile.common.components;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class PeriodReadOnlyComponentTemplate extends NameComponentTemplate {
  /**
   * Written into the class attribute exactly as given, after the fixed classes and before
   * cssClass.
   */
  protected String color;
  protected String title;
  /**
   * Optional; null is replaced by an empty string, which leaves a trailing space after color in
   * the class attribute.
   */
  protected String cssClass;

  protected PeriodReadOnlyComponentTemplate() {
  }

  protected void init(PeriodReadOnlyComponentBuilder builder) {
    super.init(builder);
  }

  /**
   * Emits one indented line holding the anchor with class "jt-prop-title sb-disabled <color>
   * <cssClass>". Only title and name go through HtmlStringUtil.html; color and cssClass are
   * appended unchanged.
   */
  private final void doRenderPeriodReadOnlyComponent(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/PeriodReadOnlyComponentTemplate", "doRenderPeriodReadOnlyComponent"));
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
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/components/PeriodReadOnlyComponentTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderPeriodReadOnlyComponent(builderContext, callback);
      }
    });
  }

  /**
   * builder.template must be a PeriodReadOnlyComponentTemplate and builder a
   * PeriodReadOnlyComponentBuilder, or the casts throw ClassCastException. init then runs the
   * parent's initialization with this builder.
   */
  public static PeriodReadOnlyComponentTemplate build(BaseTemplate.Builder builder) {
    PeriodReadOnlyComponentTemplate template = (PeriodReadOnlyComponentTemplate)builder.template;
    template.init((PeriodReadOnlyComponentBuilder)builder);
    return template;
  }

  public static class PeriodReadOnlyComponentBuilder extends NameComponentTemplate.NameComponentBuilder {
    protected PeriodReadOnlyComponentBuilder(PeriodReadOnlyComponentTemplate template) {
      super(template);
    }

    /**
     * Each setter returns the builder itself so calls can be chained, as in
     * create().color(c).title(t).name(n).
     */
    public PeriodReadOnlyComponentBuilder color(String value) {
      ((PeriodReadOnlyComponentTemplate)(this.template)).color = value;
      return this;
    }

    public PeriodReadOnlyComponentBuilder title(String value) {
      ((PeriodReadOnlyComponentTemplate)(this.template)).title = value;
      return this;
    }

    public PeriodReadOnlyComponentBuilder cssClass(String value) {
      ((PeriodReadOnlyComponentTemplate)(this.template)).cssClass = value;
      return this;
    }

    /**
     * Each call pairs a new builder with a new, empty template, so two builders never write into
     * the same template.
     */
    public static PeriodReadOnlyComponentBuilder create() {
      return new PeriodReadOnlyComponentBuilder(new PeriodReadOnlyComponentTemplate());
    }
  }
}
