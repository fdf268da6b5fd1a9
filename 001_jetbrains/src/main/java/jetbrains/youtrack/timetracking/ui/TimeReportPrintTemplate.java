/*
 * Renders a printable time report for a report entity: a title with the report name, a parameter
 * table (period, context, query, calculation time), and then the report body produced by
 * TimeReportBodyTemplate. The builder sets the report entity and the perUser flag, build()
 * initializes the template, and render() lets the superclass call doRenderTimeReportPrint. The
 * report data is computed during rendering, by viewing the entity as an AbstractTimeReport and
 * asking it for a DTO in the perUser layout. That DTO is then passed to the body builder together
 * with the entity.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.templates.ReportPrintTemplate;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.AbstractTimeReportImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;

public class TimeReportPrintTemplate extends ReportPrintTemplate {

  /**
   * The report entity being printed; when it is null the template writes no markup at all.
   */
  private Entity report;
  /**
   * Chooses the per-user or per-issue layout for the DTO; if the builder never sets it, it stays
   * false, which gives the per-issue layout.
   */
  private boolean perUser;

  protected TimeReportPrintTemplate() {
  }

  protected void init(TimeReportPrintBuilder builder) {
    super.init(builder);
  }

  private final void doRenderTimeReportPrint(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {

    // A null report skips the whole block, leaving the output empty instead of failing on the
    // attribute reads below.
    if (!(EntityOperations.equals(report, null))) {
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"tt-report\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"report-print-title\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<span>Time report: </span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span>");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<table class=\"report-print-parameters\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            {
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td>Report period:</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  // The period bounds are stored as longs and converted in UTC, so the printed
                  // dates do not shift with the viewer's time zone. from and to share the
                  // humanDate format and are joined by an en dash.
                  builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(report, "from", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("&ndash;");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(report, "to", null), DateTimeZone.UTC), DateFormats.INSTANCE.getFormatter("humanDate"), null)));
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td>Context:</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td>Query:</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                // The query text comes from the same entity viewed as its persistent Report class,
                // and it is HTML-escaped like the other parameter values.
                builderContext.append(HtmlStringUtil.html(((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<tr>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<td>Calculated:</td>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<td>");
                // Unlike the period, the calculation time is converted into the current user's
                // time zone, read from the resident user's persistent User class, and printed with
                // humanDateTime so it includes the time of day.
                builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long)PrimitiveAssociationSemantics.get(report, "lastCalculated", null), ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</tr>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</table>");
          builderContext.appendNewLine();
          // The body is included inline, into the same context, after the parameter table. Its DTO
          // is computed here from the entity on every render. The entity is also passed to the
          // body builder, whose empty-report link shows the report name.
          BaseTemplate.include(TimeReportBodyTemplate.build(TimeReportBodyTemplate.TimeReportBodyBuilder.create().
              reportDto(((AbstractTimeReportImpl)DnqUtils.getPersistentClassInstance(report, "AbstractTimeReport")).getDto(perUser, report)).
              report(report)), builderContext);
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * An anonymous IRenderable wraps doRenderTimeReportPrint so the superclass render decides when
   * the print markup is written; the callback given here is forwarded as that method's inheritor
   * argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
      super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderTimeReportPrint(builderContext, callback);      
      }
    });
  }

  /**
   * The builder must come from TimeReportPrintBuilder.create(), since both it and its template are
   * cast to this class's types; set report and perUser before calling build.
   */
  public static TimeReportPrintTemplate build(BaseTemplate.Builder builder) {
    TimeReportPrintTemplate template = (TimeReportPrintTemplate)builder.template;
    template.init((TimeReportPrintBuilder)builder);
    return template;
  }

  public static class TimeReportPrintBuilder extends ReportPrintBuilder {

    protected TimeReportPrintBuilder(TimeReportPrintTemplate template) {
      super(template);
    }

    /**
     * Both setters write straight into the template and return the builder, so the calls chain
     * before build(); neither one checks its value.
     */
    public TimeReportPrintBuilder report(Entity value) {
      ((TimeReportPrintTemplate)this.template).report = value;
      return this;
    }

    public TimeReportPrintBuilder perUser(boolean value) {
      ((TimeReportPrintTemplate)this.template).perUser = value;
      return this;
    }

    /**
     * Pairs a new template with its builder, which is the shown way to obtain either one.
     */
    public static TimeReportPrintBuilder create() {
      return new TimeReportPrintBuilder(new TimeReportPrintTemplate());
    }
  }
}
