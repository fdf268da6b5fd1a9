/*
 * Renders the HTML page for a time-tracking report inside the layout drawn by
 * ReportLayoutTemplate. The page is a wrapper div holding the toolbar, the from–to date range, the
 * calculation time, the title, the folder name with the query text, and the report body, followed
 * by a script that starts a client-side controller. Callers get a builder from
 * TimeReportBuilder.create, set report and perUser, then call build, which runs init and returns
 * the configured template. render passes doRenderTimeReport to the parent's render as a callback,
 * so this content is written inside the parent's output. Entity text is HTML-escaped in markup and
 * JS-escaped inside the script's string literals.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.templates.ReportCalculationDateTimeTemplate;
import jetbrains.charisma.smartui.report.templates.ReportLayoutTemplate;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.AbstractTimeReportImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;

public class TimeReportTemplate extends ReportLayoutTemplate {
  /**
   * Entity that every section reads from; it is set only through TimeReportBuilder.report, before
   * build.
   */
  private Entity report;
  /**
   * Stays false unless TimeReportBuilder.perUser is called; it selects which DTO getDto returns
   * for the body and is also passed to the script.
   */
  private boolean perUser;

  protected TimeReportTemplate() {
  }

  /**
   * Runs from build after the builder's setters, so report is already set when it is handed to the
   * builder, before the parent's init runs.
   */
  protected void init(TimeReportBuilder builder) {
    builder.r(report);
    super.init(builder);
  }

  private final void doRenderTimeReport(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    BaseTemplate.include(TimeReportToolbarTemplate.build(
            TimeReportToolbarTemplate.TimeReportToolbarBuilder.create()
                    .report(report)
            ),
            builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"timeReportIntervalSelector sb-btn sb-border3 sb-border3 tt-report-dates\">");
    // The stored from value is cast to Long, converted with the UTC zone, formatted with the
    // humanDate formatter and HTML-escaped; the to value below takes the same path.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "from", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
    builderContext.append("&nbsp;&ndash;&nbsp;");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "to", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    BaseTemplate.include(
            ReportCalculationDateTimeTemplate.build(
                    ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder.create()
                            .report(report)
                    ),
            builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-title\">");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-query\"><span>");
    // The folder shown is the report's to-one folder association, with "Everything" passed to
    // getDisplayName; the query text from the Report persistent class follows in the same div.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
    builderContext.append("</span>");
    builderContext.append(HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The body receives both the DTO built for the current perUser mode and the report entity
    // itself.
    BaseTemplate.include(
            TimeReportBodyTemplate.build(
                    TimeReportBodyTemplate.TimeReportBodyBuilder.create().reportDto(
                            ((AbstractTimeReportImpl) DnqUtils.getPersistentClassInstance(report, "AbstractTimeReport")).getDto(perUser, report)
                    ).report(report)
            ),
            builderContext);
    // Closes the tt-report wrapper, so the script below is written outside it.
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
    // The controller gets the report name, the full folder id and the folder URL as quoted
    // strings, escaped with JsStringUtil.stringLiteral, and then perUser as an unquoted JS
    // boolean.
    builderContext.append("new reports.TimeReportsController(\"");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(folder)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(folder, "")));
    builderContext.append("\", ");
    builderContext.append(Boolean.toString(perUser));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
  /**
   * The parent's render calls back into this anonymous IRenderable, so the report content is
   * written where the layout places it; the outer callback is passed along as inheritor.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderTimeReport(builderContext, callback);
      }
    });
  }
  /**
   * The builder's template field must hold a TimeReportTemplate, as create sets up; any other
   * builder fails the cast with a ClassCastException.
   */
  public static TimeReportTemplate build(BaseTemplate.Builder builder) {
    TimeReportTemplate template = (TimeReportTemplate) builder.template;
    template.init((TimeReportBuilder) builder);
    return template;
  }

  public static class TimeReportBuilder extends ReportLayoutBuilder {
    protected TimeReportBuilder(TimeReportTemplate template) {
      super(template);
    }

    public TimeReportBuilder report(Entity value) {
      ((TimeReportTemplate) template).report = value;
      return this;
    }

    public TimeReportBuilder perUser(boolean value) {
      ((TimeReportTemplate) template).perUser = value;
      return this;
    }

    /**
     * Pairs a new builder with a fresh template; chain report and perUser on it, then pass it to
     * build.
     */
    public static TimeReportBuilder create() {
      return new TimeReportBuilder(new TimeReportTemplate());
    }
  }
}
