/*
 * Renders the sprint page's common toolbar as HTML: a fullscreen toggle, a pair of links that
 * switch between the board and chart views of the sprint, a settings button when the sprint's
 * agile settings may be updated, and inline scripts that attach localized tooltips to these
 * controls. A caller fills tab, sprint and query through SprintCommonToolbarBuilder, passes the
 * builder to build, and then calls render, which hands the markup step to the base template as a
 * callback. The scripts select elements by the ids written in the markup, so an id and its
 * selector must change together.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SprintCommonToolbarTemplate extends BaseTemplate {
  /**
   * Selected view. The matching link gets the pressed style, and a null value leaves both links
   * unpressed.
   */
  private SprintTab tab;
  /**
   * Sprint entity. Its agile and version name build the view links, and its agile decides whether
   * the settings button is shown.
   */
  private Entity sprint;
  /**
   * Query string passed unchanged as the last argument of both SprintTab.getUrl calls.
   */
  private String query;

  protected SprintCommonToolbarTemplate() {
    super();
  }

  protected void init(SprintCommonToolbarBuilder builder) {
    super.init(builder);
  }

  /**
   * Emits the toolbar markup one line at a time through builderContext. Each increaseIndent is
   * paired with a decreaseIndent, so nested tags are indented and the context ends at the indent
   * it started with.
   */
  private final void doRenderSprintCommonToolbar(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append(
      "" +
        "<button class=\"sb-toolbar-ico sb-fullscr-ico font-icon icon-resize-full\" id=\"fullscreenOn\"></button>"
    );
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"ring-btn-group\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"ring-btn btn_narrow ");
    // The pressed marker depends on tab. With tab == BOARD this link's class becomes "ring-btn
    // btn_narrow sb-btn-pressed"; otherwise it ends in a bare trailing space.
    builderContext.append((tab == SprintTab.BOARD ? "sb-btn-pressed" : ""));
    builderContext.append("\" id=\"showBoard\" href=\"");
    // The URL comes from SprintTab.BOARD.getUrl with the agile's unique id, the sprint's version
    // name and the query. It is HTML-escaped because it is written inside the double-quoted href
    // attribute.
    builderContext.append(HtmlStringUtil.html(SprintTab.BOARD.getUrl(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile")), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint), query)));
    builderContext.append("\"><span class=\"sb-toolbar-ico sb-board-ico font-icon icon-board\"></span></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"ring-btn btn_narrow ");
    builderContext.append((tab == SprintTab.CHART ? "sb-btn-pressed" : ""));
    builderContext.append("\" id=\"showChart\" href=\"");
    // Built the same way as the board link but through SprintTab.CHART, so the two links differ
    // only in the target view.
    builderContext.append(HtmlStringUtil.html(SprintTab.CHART.getUrl(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile")), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint), query)));
    builderContext.append("\"><span class=\"sb-toolbar-ico sb-burndown-ico font-icon icon-burndown\"></span></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The settings button and its tooltip script are emitted only when canUpdateAgileSettings
    // holds for the sprint's agile. The later script never references showAgilesSettings, so
    // leaving the button out leaves no selector without a target.
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).canUpdateAgileSettings(AssociationSemantics.getToOne(sprint, "agile"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"ring-btn-group btn-group_l\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<button class=\"ring-btn btn_narrow\" id=\"showAgilesSettings\"><span class=\"sb-toolbar-ico sb-settings-ico font-icon icon-cog\"></span></button>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      builderContext.append("$(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.Tooltip($(\"#showAgilesSettings\"), \"");
      // The localized text goes through JsStringUtil.stringLiteral and is then placed between the
      // literal double quotes of the JavaScript Tooltip call.
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintCommonToolbar.Agile_settings")));
      // Unlike the other three tooltips, this one gets an explicit TooltipDirection.TOP and a true
      // flag.
      builderContext.append("\", charisma.smartui.TooltipDirection.TOP, true);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    }
    // Tooltips for the chart, board and fullscreen controls are attached unconditionally, matching
    // the three elements rendered above without any condition.
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip($(\"#showChart\"), \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintCommonToolbar.Charts")));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip($(\"#showBoard\"), \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintCommonToolbar.Agile_board")));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("new charisma.smartui.Tooltip($(\"#fullscreenOn\"), \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SprintCommonToolbar.Fullscreen_mode")));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Wraps doRenderSprintCommonToolbar in an IRenderable for the base render. The caller's callback
   * is forwarded as inheritor, and the second argument supplied by the base template is ignored.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderSprintCommonToolbar(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a SprintCommonToolbarBuilder whose template is a
   * SprintCommonToolbarTemplate, as made by create(); otherwise the casts throw
   * ClassCastException. The template's fields already hold the values, because the setters wrote
   * them directly.
   */
  public static SprintCommonToolbarTemplate build(Builder builder) {
    final SprintCommonToolbarTemplate template = (SprintCommonToolbarTemplate) builder.template;
    template.init((SprintCommonToolbarBuilder) builder);
    return template;
  }

  /**
   * Fluent builder. Its setters write straight into the wrapped template and return this, so calls
   * chain before build.
   */
  public static class SprintCommonToolbarBuilder extends Builder {
    protected SprintCommonToolbarBuilder(SprintCommonToolbarTemplate template) {
      super(template);
    }

    public SprintCommonToolbarBuilder tab(SprintTab value){
      ((SprintCommonToolbarTemplate) template).tab = value;
      return this;
    }

    public SprintCommonToolbarBuilder sprint(Entity value) {
      ((SprintCommonToolbarTemplate) template).sprint = value;
      return this;
    }

    public SprintCommonToolbarBuilder query(String value){
      ((SprintCommonToolbarTemplate) template).query = value;
      return this;
    }

    /**
     * Pairs a fresh template with a new builder, since both constructors are protected.
     */
    public static SprintCommonToolbarBuilder create(){
      return new SprintCommonToolbarBuilder(new SprintCommonToolbarTemplate());
    }
  }
}
