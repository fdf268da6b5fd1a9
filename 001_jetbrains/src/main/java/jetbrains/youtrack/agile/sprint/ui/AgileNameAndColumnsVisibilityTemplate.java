/*
 * Renders the sprint board's header controls as HTML: a menu button with a drop-down list holding
 * a labelled checkbox for each column the board offers for visibility selection, followed by a
 * block with the agile board's name and, when allowed, the estimation sum. A caller fills the
 * template through AgileNameAndColumnsVisibilityBuilder, build runs init, and render hands
 * doRenderAgileNameAndColumnsVisibility to the base template, which writes everything into the
 * shared TemplateBuilderContext.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.LabeledCheckboxComponentTemplate;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.dto.Column;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class AgileNameAndColumnsVisibilityTemplate extends BaseTemplate {
  /**
   * Set only by the builder's board(...) before build; doRender reads it for the column list, the
   * sprint's agile name and the estimation data, so it must be non-null by the time render runs.
   */
  private Board board;
  protected AgileNameAndColumnsVisibilityTemplate() {
  }
  /**
   * Adds nothing beyond the base initialisation; build calls it after the builder setters have
   * already written the fields.
   */
  protected void init(AgileNameAndColumnsVisibilityBuilder builder) {
    super.init(builder);
  }
  /**
   * Keeps indentation balanced: every increaseIndent below is matched by a decreaseIndent before
   * its enclosing tag closes. The inheritor argument is not read here.
   */
  private final void doRenderAgileNameAndColumnsVisibility(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/AgileNameAndColumnsVisibilityTemplate", "doRenderAgileNameAndColumnsVisibility"));
    }
    builderContext.appendIndent();
    builderContext.append("<a id=\"columnsVisibility\" class=\"jt-menu-button sb-board-visibility\">");
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    // The localized button caption is written straight into the context, between the opening
    // anchor and the arrow span.
    localizer.localizedMsgForStatelessTemplateContent("AgileNameAndColumnsVisibility.Columns_visibility", builderContext,  new Object[]{});
    builderContext.append("<span class=\"jt-menu-btn-arrow\"></span></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One list item per column returned by the board; an empty list yields an empty ul and no
    // error.
    for (Column column : board.getColumnsListForVisibilitySelector()) {
      builderContext.appendIndent();
      builderContext.append("<li _state=\"");
      // The _state attribute carries the HTML-escaped form of the column object itself, not just
      // its name.
      builderContext.append(HtmlStringUtil.html(column));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a href=\"javascript:void(0)\">");
      // The checkbox value is the inverse of getCollapsed(): a collapsed column gives "false", a
      // shown one "true". Each checkbox is named after its column, and every one shares the css
      // class sb-board-visibility-state.
      include(LabeledCheckboxComponentTemplate.build(LabeledCheckboxComponentTemplate.LabeledCheckboxComponentBuilder.create()
          .label(column.getPresentation())
          .checkboxCss("sb-board-visibility-state")
          .value(column.getCollapsed() ? "false" : "true")
          .name(column.getName()))
      ,builderContext);
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-board-name\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The title is the name property of the agile linked to the board's sprint, HTML-escaped
    // before output.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(board.getSprint(), "agile"), "name", String.class, null)));
    builderContext.appendNewLine();
    // The estimation block is emitted only when the board reports that estimation may be read;
    // otherwise the name block holds just the title.
    if (board.getCanReadEstimation()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-board-estimation\">");
      builderContext.append(board.getEstimationFieldSumPresentation());
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/AgileNameAndColumnsVisibilityTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AgileNameAndColumnsVisibilityTemplate.this.doRenderAgileNameAndColumnsVisibility(builderContext, callback);
      }
    });
  }
  /**
   * The builder must come from AgileNameAndColumnsVisibilityBuilder.create(), since its template
   * is cast to this class and the builder to that type.
   */
  public static AgileNameAndColumnsVisibilityTemplate build(Builder builder) {
    AgileNameAndColumnsVisibilityTemplate template = (AgileNameAndColumnsVisibilityTemplate) builder.template;
    template.init((AgileNameAndColumnsVisibilityBuilder) builder);
    return template;
  }
  /**
   * Each setter writes directly into the template created by create(), so all setters must run
   * before build.
   */
  public static class AgileNameAndColumnsVisibilityBuilder extends BaseTemplate.Builder {
    protected AgileNameAndColumnsVisibilityBuilder(AgileNameAndColumnsVisibilityTemplate template) {
      super(template);
    }
    public AgileNameAndColumnsVisibilityBuilder board(Board value) {
      ((AgileNameAndColumnsVisibilityTemplate) template).board = value;
      return this;
    }
    public static AgileNameAndColumnsVisibilityBuilder create() {
      return new AgileNameAndColumnsVisibilityBuilder(new AgileNameAndColumnsVisibilityTemplate());
    }
  }
}
