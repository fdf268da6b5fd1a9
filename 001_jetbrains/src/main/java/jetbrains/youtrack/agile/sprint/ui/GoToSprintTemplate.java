/*
 * Renders one arrow button that moves the sprint board to another version, appending its HTML to a
 * TemplateBuilderContext. A caller gets a builder from GoToSprintBuilder.create(), sets
 * versionName and left on the template it wraps, then passes the builder to build, which runs
 * init. Later, render hands doRenderGoToSprint to BaseTemplate.render as the body. A null
 * versionName gives a disabled button with no click handler and no arrow. The left flag picks the
 * arrow direction and decides whether the group-last class is added.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class GoToSprintTemplate extends BaseTemplate {
  /**
   * The version to switch to. Null means there is no target, and that one fact drives the disabled
   * class, the missing onclick and the empty button body.
   */
  private String versionName;
  /**
   * True for the left-pointing button. When false, ring-btn-group__last is added, so the
   * right-hand button is styled as the end of the group.
   */
  private boolean left;

  protected GoToSprintTemplate() {
  }

  protected void init(GoToSprintTemplate.GoToSprintBuilder builder) {
    super.init(builder);
  }

  private final void doRenderGoToSprint(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/GoToSprintTemplate", "doRenderGoToSprint"));
    }
    builderContext.appendIndent();
    builderContext.append("<button class=\"ring-btn ");
    // For example, left=false and a non-null version give the class value "ring-btn
    // ring-btn-group__last btn_arrow ", and the last slot stays empty.
    builderContext.append(!(left) ? "ring-btn-group__last" : "");
    builderContext.append(" btn_arrow ");
    builderContext.append(versionName == null ? "ring-btn_disabled" : "");
    builderContext.append("\"");
    // The handler is written only when there is a target, so a disabled button carries no onclick
    // at all.
    if (versionName != null) {
      builderContext.append(" onclick=\"sprintCommonController.changeVersion(\'");
      // the JS literal sits inside an HTML attribute, so it is HTML-escaped too
      builderContext.append(HtmlStringUtil.html(JsStringUtil.stringLiteral(versionName)));
      builderContext.append("\');\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The arrow span also depends on a target; without one the button element is left empty.
    if (versionName != null) {
      builderContext.appendIndent();
      builderContext.append("<span class=\"");
      builderContext.append(left ? "sb-arrow-left" : "sb-arrow-rigth");
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  /**
   * The body is wrapped in an anonymous IRenderable and passed to BaseTemplate.render, which
   * decides when it runs. The outer callback is captured and forwarded, while the one BaseTemplate
   * supplies is ignored.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/GoToSprintTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        GoToSprintTemplate.this.doRenderGoToSprint(builderContext, callback);
      }
    });
  }

  /**
   * builder.template must be a GoToSprintTemplate and builder a GoToSprintBuilder, or the casts
   * throw ClassCastException.
   */
  public static GoToSprintTemplate build(BaseTemplate.Builder builder) {
    GoToSprintTemplate template = ((GoToSprintTemplate)builder.template);
    template.init(((GoToSprintTemplate.GoToSprintBuilder)builder));
    return template;
  }

  public static class GoToSprintBuilder extends BaseTemplate.Builder {
    protected GoToSprintBuilder(GoToSprintTemplate template) {
      super(template);
    }

    /**
     * The setter writes straight into the wrapped template and returns the builder so calls can be
     * chained.
     */
    public GoToSprintTemplate.GoToSprintBuilder versionName(String value) {
      ((GoToSprintTemplate)this.template).versionName = value;
      return this;
    }

    public GoToSprintTemplate.GoToSprintBuilder left(boolean value) {
      ((GoToSprintTemplate)this.template).left = value;
      return this;
    }

    /**
     * Each call creates a fresh template, so builders never share state.
     */
    public static GoToSprintTemplate.GoToSprintBuilder create() {
      return new GoToSprintTemplate.GoToSprintBuilder(new GoToSprintTemplate());
    }
  }
}
