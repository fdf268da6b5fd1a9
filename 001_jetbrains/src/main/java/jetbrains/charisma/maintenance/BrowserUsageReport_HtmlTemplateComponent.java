/*
 * Renders the browser usage panel: a pie chart image built from a chart-service URL, followed by a
 * table of browsers with their share and count, sorted by count. calculate scans every UserAgent
 * entity, groups them by browser with major version, and stores the counts in report and their sum
 * in total. Rendering depends on that state: getChartUrl computes the report lazily when report is
 * null, and because the img tag is emitted before the table, the table loop reads a filled report.
 * isOdd flips a field on each call to stripe rows.
 */
package jetbrains.charisma.maintenance;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BrowserUsageReport_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(BrowserUsageReport_HtmlTemplateComponent.class);
  /**
   * Row-striping toggle, set to true before each render so the first isOdd call returns false.
   */
  private Boolean odd;
  /**
   * Maps each browser label to its count; null means not yet calculated, which makes getChartUrl
   * call calculate.
   */
  private Map<String, Integer> report;
  /**
   * Number of user agents that have a browser label, the denominator of every percentage; entities
   * skipped for a null label are not counted.
   */
  private int total;

  /**
   * Each constructor passes null for whichever of the action controller and parent component it
   * does not take.
   */
  public BrowserUsageReport_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BrowserUsageReport_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BrowserUsageReport_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BrowserUsageReport_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a given name, the template name is BrowserUsageReport.
   */
  public BrowserUsageReport_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BrowserUsageReport", templateParameters);
  }

  public BrowserUsageReport_HtmlTemplateComponent() {
    super(null, null, "BrowserUsageReport");
  }

  /**
   * Resetting odd before every render makes striping start the same way on each re-render instead
   * of continuing from the last row's state.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        odd = true;
      }
    };
  }

  /**
   * Clearing report means the next getChartUrl call recalculates it.
   */
  protected void initTemplateProperties() {
    report = null;
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is looked up through ParameterUtil, with the labeled input name for browserUsage as
    // the second argument, and is also registered as the refresh element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browserUsage"));
    setRefreshElementId(id);

    // When tryRenderHidden handles the render, nothing below is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) return;

    builderContext.appendIndent();
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("browserUsage"));
      builderContext.append("\"");
    }
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    {
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("browserUsage"))));
      builderContext.append("\"");
    }
    builderContext.append(" class=\"jt-panel stat\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The 600x300 size written here matches the chs value in getChartUrl.
    builderContext.append("<img src=\"");
    builderContext.append(HtmlStringUtil.html(((BrowserUsageReport_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getChartUrl()));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(600)));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(300)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Browser header message takes nested content as its argument, which renders the total
    // count in a light span inside the header.
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BrowserUsageReport.Browser_{0}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"light\">");
        {((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BrowserUsageReport._{0}_total", builderContext, total);
        }builderContext.append("</span>");
      }
    });
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th class=\"align-center\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BrowserUsageReport.Usage", builderContext);
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // browsers ordered by usage count, most used first
    for (final String browser : SetSequence.fromSet(MapSequence.fromMap(report).keySet()).sort(new Comparator<String>() {
      // Orders by count, highest first: with A at 5 and B at 2, compare(A, B) returns 2 - 5 = -3,
      // which places A before B.
      public int compare(String usage1, String usage2) {
        return report.get(usage2) - report.get(usage1);
      }
    }, true)) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"");
      {
        // isOdd toggles on each call, so after the reset to true the first row gets an empty
        // class, the second gets odd, and so on.
        if (((BrowserUsageReport_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(browser));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"align-center\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Share as a fraction of total, e.g. 30 of 120 gives 0.25 before formatting; total is at
      // least 1 here because any row means at least one agent was counted.
      builderContext.append(HtmlStringUtil.html(MaintenanceUtil.formatFractionInPercents((double) MapSequence.fromMap(report).get(browser) / total)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The raw count follows the percentage in a light span.
      builderContext.append("<span class=\"light\">");
      {((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BrowserUsageReport._{0}", builderContext, HtmlStringUtil.html(MapSequence.fromMap(report).get(browser)));
      }builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Flips the state and returns the new value, so it must be called exactly once per row for the
   * striping to alternate.
   */
  public boolean isOdd() {
    this.odd = !(this.odd);
    return this.odd;
  }

  /**
   * Counts each UserAgent entity under its browser-with-major-version label and skips entities
   * that have no label; counts build up in a local map that becomes report only at the end.
   */
  public void calculate() {
    if (log.isInfoEnabled()) {
      log.info("Calculate browser usage report");
    }
    // A fresh map on each call, with total reset alongside, so repeated calls replace the counts
    // rather than add to them.
    Map<String, Integer> res = MapSequence.fromMap(new HashMap<String, Integer>());
    total = 0;

    for (Entity userAgent : QueryOperations.queryGetAll("UserAgent")) {
      UserAgentImpl userAgentImpl = (UserAgentImpl) DnqUtils.getPersistentClassInstance(userAgent, "UserAgent");
      String browser = userAgentImpl.getBrowserWithMajorVersion(userAgent);
      if (browser == null) {
        continue;
      }
      total++;
      if (MapSequence.fromMap(res).get(browser) == null) {
        MapSequence.fromMap(res).put(browser, 1);
      } else {
        MapSequence.fromMap(res).put(browser, MapSequence.fromMap(res).get(browser) + 1);
      }
    }
    report = res;
  }

  /**
   * Builds a pie chart request in which chd lists each browser's rounded percentage and chl lists
   * the labels. Both loops walk the same keySet, so values and labels stay paired while report is
   * unchanged between them.
   */
  public String getChartUrl() {
    if (report == null) {
      calculate();
    }
    StringBuilder sb = new StringBuilder("http://chart.apis.google.com/chart?");
    sb.append("cht=p");
    sb.append("&chs=600x300");
    sb.append("&chd=t:");
    boolean first = true;
    // An empty report leaves both lists empty; total is then 0, but no division runs.
    for (String browser : MapSequence.fromMap(report).keySet()) {
      if (first) {
        first = false;
      } else {
        sb.append(",");
      }
      // Each share is rounded on its own, so three equal counts give 33,33,33 and the values need
      // not sum to 100.
      sb.append(Math.round((double) MapSequence.fromMap(report).get(browser) / total * 100));
    }
    sb.append("&chl=");
    first = true;
    // Labels are separated by pipes, while data values are separated by commas.
    for (String browser : MapSequence.fromMap(report).keySet()) {
      if (first) {
        first = false;
      } else {
        sb.append("|");
      }
      sb.append(browser);
    }
    return sb.toString();
  }

}
