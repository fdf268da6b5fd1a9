/*
 * Renders the sprint chart page as HTML inside the sprint layout. The page has a toolbar with
 * refresh, burndown and cumulative flow links, an AngularJS container holding a render-report
 * element, and inline scripts that set up i18n and an agile.ChartController. ChartBuilder puts
 * report, error message and label on a fresh template. build then calls init, which selects the
 * chart tab, sets the title and defers to the layout's init. render hands doRenderChart to the
 * layout as its body callback, so the chart markup is written inside the layout.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.ui.SprintLayoutTemplate;
import jetbrains.youtrack.agile.sprint.ui.SprintTab;
import jetbrains.youtrack.localization.main.TranslationsAware;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class ChartTemplate extends SprintLayoutTemplate {

  /**
   * Starts as the localized Chart.Burndown text and can be replaced through
   * ChartBuilder.burndownLabel. Both toolbar branches use it as the burndown link text.
   */
  private String burndownLabel = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Chart.Burndown", new Object[0]);
  /**
   * doRenderChart calls report.getId(), so this must be set before rendering. Its entity type
   * decides which link is active and which chart type is drawn.
   */
  private Entity report;
  /**
   * When set, the page script shows this text in an error popup.
   */
  private String errorMessage;

  protected ChartTemplate() {
  }

  protected void init(ChartBuilder cBuilder) {
    // The title fills {0} with the sprint's HTML-escaped version name.
    cBuilder.tab(SprintTab.CHART).bodyRootCss("burndown").title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Chart.{0}_|_Sprint_Burndown", new Object[]{HtmlStringUtil.html(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint))}));

    super.init(cBuilder);
  }

  /**
   * Indent increases and decreases below must stay paired so the surrounding layout output keeps
   * its indentation.
   */
  private void doRenderChart(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    final TemplateBuilderContext builder = builderContext;
    builder.appendIndent();
    builder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
    // Stylesheet URIs point to classpath resources and are HTML-escaped because they sit inside an
    // attribute value.
    builder.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("styles/charts-main.css", true)));
    builder.append("\"/>");
    builder.appendNewLine();
    builder.appendIndent();
    builder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
    builder.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("styles/nv.d3.css", true)));
    builder.append("\"/>");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("");
    builder.appendNewLine();

    builder.appendIndent();
    // lastUpdated, version and showDirective used below are read from the scope of this ChartCtrl
    // controller.
    builder.append("<div ng-app=\"Charts\" ng-controller=\"ChartCtrl\" id=\"agileCharts\">");
    builder.appendNewLine();

    builder.increaseIndent();

    builder.appendIndent();
    builder.append("<div class=\"sb-chart-toolbar\">");
    builder.appendNewLine();

    builder.increaseIndent();

    builder.appendIndent();
    // Each click increments the Angular version value, which feeds the render-report version
    // attribute further down.
    builder.append("<button ng-click=\"version=version+1\" class=\"ring-btn sb-chart-refresh\" id=\"refreshChartData\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Chart.Refresh", builder, new Object[0]);
    builder.append(" <span class=\"sb-text-light\" id=\"lastUpdate\">({{lastUpdated}})</span></button>");
    builder.appendNewLine();

    // sprints without a name have no start and finish date, so no burndown is available for them
    if (PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null) != null) {
      builder.appendIndent();
      builder.append("<a");
      if (DnqUtils._instanceOf(report, "BurndownReport")) {
        builder.append(" class=\"sb-chart-active\"");
      }
      builder.append(" href=\"");
      // Target is the REST path agile/{agile unique id}/sprint/{version name}/chart with
      // type=burndown and the current q. It is made into a context path and HTML-escaped.
      builder.append(HtmlStringUtil.html(UrlUtilExt.toContextPath(UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile"))}).addPathElementsEncoded(new String[]{"sprint"}).addPathElementsEncoded(new String[]{((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)}).addPathElementsEncoded(new String[]{"chart"}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[]{new QueryParameter("type", ChartType.burndown.name()), new QueryParameter("q", query)}))));
      builder.append("\">");
      builder.append(HtmlStringUtil.html(burndownLabel));
      builder.append("</a>");
      builder.appendNewLine();
    } else {
      // An unnamed sprint gets an inert link that only shows an alert. The message becomes a JS
      // string literal and is then HTML-escaped because it sits inside an onclick attribute.
      builder.appendIndent();
      builder.append("<a class=\"sb-text-light\" href=\"javascript:void(0);\" onclick=\"window.alert('");
      builder.append(HtmlStringUtil.html(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Chart.Burndown_chart_not_available_for_{0}_sprint_because_it_does_not_have_and_can_not_have_a_start_and_finish_date_Select_another_sprint_to_see_burndown_chart", new Object[]{((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)}))));
      builder.append("');\">");
      builder.append(HtmlStringUtil.html(burndownLabel));
      builder.append("</a>");
      builder.appendNewLine();
    }
    builder.appendIndent();
    builder.append("<span class=\"sb-text-delimiter\">&nbsp;</span>");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("<a");
    // Independent of the burndown test above, so a report of neither entity type makes no link
    // active.
    if (DnqUtils._instanceOf(report, "CumulativeFlowReport")) {
      builder.append(" class=\"sb-chart-active\"");
    }
    builder.append(" href=\"");
    // Same URL as the burndown link except type=cumulativeFlow. This link is written whether or
    // not the sprint has a name.
    builder.append(HtmlStringUtil.html(UrlUtilExt.toContextPath(UrlUtil.getRestPathUri(new String[]{"agile"}).addPathElementsEncoded(new String[]{((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile"))}).addPathElementsEncoded(new String[]{"sprint"}).addPathElementsEncoded(new String[]{((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)}).addPathElementsEncoded(new String[]{"chart"}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[]{new QueryParameter("type", ChartType.cumulativeFlow.name()), new QueryParameter("q", query)}))));
    builder.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("Chart.Cumulative_Flow", builder, new Object[0]);
    builder.append("</a>");
    builder.appendNewLine();

    builder.decreaseIndent();

    builder.appendIndent();
    builder.append("</div>");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("<div class=\"sb-chart\" ng-if=\"showDirective\">");
    builder.appendNewLine();

    builder.increaseIndent();

    builder.appendIndent();
    builder.append("<div ng-show=\"\" class=\"ring-loader\"></div>");
    builder.appendNewLine();
    builder.appendIndent();
    builder.append("<render-report type=\"");
    // Anything that is not a BurndownReport is drawn as cumulative flow. Example: a
    // CumulativeFlowReport gives type="cumulativeFlow".
    builder.append(DnqUtils._instanceOf(report, "BurndownReport") ? "burndown" : "cumulativeFlow");
    builder.append("\" report-id=\"");
    // The directive receives the report's entity id, the application root URI and the Angular
    // version value, so a refresh click changes its input.
    builder.append(report.getId().toString());
    builder.append("\" url=\"");
    builder.append(UrlUtil.getRootURI());
    builder.append("\" version=\"{{version}}\" report=\"report\"></render-report>");
    builder.appendNewLine();
    builder.decreaseIndent();

    builder.appendIndent();
    builder.append("</div>");
    builder.appendNewLine();

    builder.decreaseIndent();

    builder.appendIndent();
    builder.append("</div>");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("<script type=\"text/javascript\">");
    builder.appendIndent();
    builder.append("(function () {");
    builder.appendNewLine();

    builder.increaseIndent();
    builder.appendIndent();
    // Defines the youtrack.i18n.init module with the translation URL and language, each escaped as
    // a JS string literal inside the quotes.
    builder.append("(window.angular).module('youtrack.i18n.init', []).constant('i18nConfig', {translationUrl: \"");
    builder.append(JsStringUtil.stringLiteral(((TranslationsAware) ServiceLocator.getBean("translationsAware")).getL10nConfig().getTranslationUrl()));
    builder.append("\", lang: \"");
    builder.append(JsStringUtil.stringLiteral(((TranslationsAware) ServiceLocator.getBean("translationsAware")).getL10nConfig().getLang()));
    builder.append("\"});");
    builder.appendNewLine();
    builder.decreaseIndent();

    builder.appendIndent();
    builder.append("}());");
    builder.appendNewLine();

    builder.appendIndent();
    // Document-ready handler, so the controller is created after the chart markup above exists.
    builder.append("$(function () {");
    builder.appendNewLine();

    builder.increaseIndent();
    builder.appendIndent();
    builder.append("var agileId = \"");
    builder.append(JsStringUtil.stringLiteral(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getUniqueId(AssociationSemantics.getToOne(sprint, "agile"))));
    builder.append("\";");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("var version = \"");
    builder.append(JsStringUtil.stringLiteral(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)));
    builder.append("\";");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("var projects = \"");
    // Short names of the agile's projects are joined with commas here and split again in the
    // browser. Example: projects A and B give "A,B", then ["A","B"]. With no projects the string
    // is empty, and split yields one empty entry.
    builder.append(JsStringUtil.stringLiteral(IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(sprint, "agile"), "projects")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null);
      }
    }), ",")));
    builder.append("\";");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("projects = (projects).split(',');");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("var chartController = new agile.ChartController(agileId, projects, version, \"");
    // Fourth constructor argument is the agile's display text for a null version value.
    builder.append(JsStringUtil.stringLiteral(AgileExt.getVersionNullValueText(AssociationSemantics.getToOne(sprint, "agile"))));
    builder.append("\");");
    builder.appendNewLine();

    builder.appendIndent();
    builder.append("chartController.type = \"");
    // Same BurndownReport test as the render-report type, so both agree on the chart kind.
    builder.append(JsStringUtil.stringLiteral((DnqUtils._instanceOf(report, "BurndownReport") ? "burndown" : "cumulativeFlow")));
    builder.append("\";");
    builder.appendNewLine();

    builder.appendIndent();
    // The error text is emitted as a JS string literal and tested for truthiness in the browser.
    // When it is non-empty, the popup appears after a 10 ms timeout.
    builder.append("if (\"");
    builder.append(JsStringUtil.stringLiteral(errorMessage));
    builder.append("\") {");
    builder.appendNewLine();
    builder.increaseIndent();
    builder.appendIndent();
    builder.append("window.setTimeout(function () {");
    builder.appendNewLine();
    builder.increaseIndent();
    builder.appendIndent();
    builder.append("Webr.event.PopupMessage.ERROR.show(\"");
    builder.append(JsStringUtil.stringLiteral(errorMessage));
    builder.append("\");");
    builder.appendNewLine();
    builder.decreaseIndent();
    builder.appendIndent();
    builder.append("}, 10);");
    builder.appendNewLine();
    builder.decreaseIndent();
    builder.appendIndent();
    builder.append("}");
    builder.appendNewLine();
    builder.appendNewLine();

    builder.decreaseIndent();

    builder.appendIndent();
    builder.append("});");
    builder.appendNewLine();
    builder.append("</script>");
    builder.appendNewLine();

  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    final ChartTemplate t = this;
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        t.doRenderChart(builderContext, callback);
      }
    });
  }

  /**
   * Expects a builder from ChartBuilder.create; the casts throw ClassCastException for any other
   * builder. init runs once, after all setters, so the title and tab use the sprint already given
   * to the builder.
   */
  public static ChartTemplate build(BaseTemplate.Builder builder) {
    ChartTemplate template = (ChartTemplate) builder.template;
    template.init((ChartBuilder) builder);
    return template;
  }

  public static class ChartBuilder extends SprintLayoutBuilder {
    protected ChartBuilder(final ChartTemplate template) {
      super(template);
    }

    public ChartBuilder burndownLabel(String value) {
      (((ChartTemplate) template)).burndownLabel = value;
      return this;
    }

    public ChartBuilder report(Entity value) {
      (((ChartTemplate) template)).report = value;
      return this;
    }

    public ChartBuilder errorMessage(String value) {
      (((ChartTemplate) template)).errorMessage = value;
      return this;
    }

    /**
     * Each call wraps a new template, so builders share no state.
     */
    public static ChartBuilder create() {
      return new ChartBuilder(new ChartTemplate());
    }
  }
}
