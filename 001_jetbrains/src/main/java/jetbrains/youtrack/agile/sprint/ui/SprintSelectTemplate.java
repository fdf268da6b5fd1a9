/*
 * Renders the HTML for a sprint switcher: a wrapper div holding a link built from the first
 * version name, the sprint's own version name over an empty progress div, an empty combobox input,
 * a link built from the second version name, and the sprint's dates. Callers obtain a builder from
 * SprintSelectBuilder.create(), set sprint and prevNext on it, and pass it to build(), which
 * initialises and returns the template. render() then writes the markup into the given
 * TemplateBuilderContext through doRenderSprintSelect. Each nested element is wrapped in matching
 * increaseIndent and decreaseIndent calls, so the indent level returns to where it started.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.common.persistence.AgileExt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SprintSelectTemplate extends BaseTemplate {

  /**
   * Sprint entity whose versionName is shown; its "agile" link supplies the fallback text, and it
   * is handed on to SprintDatesTemplate.
   */
  private Entity sprint;
  /**
   * Pair of version names: _0 feeds the link rendered with left(true) before the name, _1 the link
   * rendered with left(false) after the combobox; it must be non-null when rendering, because both
   * elements are read.
   */
  private Tuples._2<String, String> prevNext;

  protected SprintSelectTemplate() {
  }

  protected void init(SprintSelectBuilder builder) {
    super.init(builder);
  }

  /**
   * Invoked only from the IRenderable that render() passes to the base class, so it runs whenever
   * the base render chooses to call that callback.
   */
  private final void doRenderSprintSelect(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SprintSelectTemplate", "doRenderSprintSelect"));
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"ring-btn-group btn-group_r sb-sprint-version-wrp\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Nested template output goes into the same builderContext, so it picks up the indent level
    // raised just above.
    include(GoToSprintTemplate.build(GoToSprintTemplate.GoToSprintBuilder.create().versionName(prevNext._0()).left(true)), builderContext);

    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-version\" id=\"version\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-sprint-progress\" id=\"progress\"></div>");
    builderContext.appendNewLine();
    // When the sprint has no versionName, text from AgileExt for the sprint's agile is shown
    // instead; both branches escape through HtmlStringUtil.html before appending.
    if (PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null) != null) {
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null)));
    } else {
      builderContext.append(HtmlStringUtil.html(AgileExt.getVersionNullValueText(AssociationSemantics.getToOne(sprint, "agile"))));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"combobox bind\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input class=\"jt-input\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    include(GoToSprintTemplate.build(GoToSprintTemplate.GoToSprintBuilder.create().versionName(prevNext._1()).left(false)), builderContext);

    // The dates block sits inside the outer wrapper, after the second link, and is closed by the
    // decreaseIndent and closing div that follow.
    include(SprintDatesTemplate.build(SprintDatesTemplate.SprintDatesBuilder.create().sprint(sprint)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SprintSelectTemplate", "render"));
    }
    // The anonymous callback ignores its second argument and forwards the outer callback as
    // inheritor, so the base template controls when the sprint markup is written.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderSprintSelect(builderContext, callback);
      }
    });  // calls doRenderSprintSelect
  }

  /**
   * Casts builder.template, so a builder created for another template type fails here with
   * ClassCastException.
   */
  public static SprintSelectTemplate build(Builder builder) {
    SprintSelectTemplate template = (SprintSelectTemplate) builder.template;
    template.init((SprintSelectBuilder) builder);
    return template;
  }

  public static class SprintSelectBuilder extends Builder {

    protected SprintSelectBuilder(SprintSelectTemplate template) {
      super(template);
    }

    public SprintSelectBuilder sprint(Entity value) {
      ((SprintSelectTemplate) template).sprint = value;
      return this;
    }

    public SprintSelectBuilder prevNext(Tuples._2<String, String> value) {
      ((SprintSelectTemplate) template).prevNext = value;
      return this;
    }

    /**
     * Each call makes a fresh template instance, so settings from one builder never leak into
     * another.
     */
    public static SprintSelectBuilder create() {
      return new SprintSelectBuilder(new SprintSelectTemplate());
    }
  }
}
