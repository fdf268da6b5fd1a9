/*
 * Renders the HTML body of a time report from a ReportDto into a TemplateBuilderContext. When the
 * DTO has no groups it writes a hint with links for changing the criteria or the interval;
 * otherwise it writes a table of group heading rows, line rows and a totals footer. The builder
 * stores the DTO on the template, build() initializes it, and render() gives
 * doRenderTimeReportBody to the superclass as the content callback. The DTO's perUser flag sets
 * the column layout: per-issue rows carry an extra issue-id column, so column spans switch between
 * 3 and 4. Each element is wrapped in appendIndent, increaseIndent and decreaseIndent calls, which
 * keep the markup nested in the output.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.templates.ReportBodyTemplate;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;
import jetbrains.youtrack.timetracking.plugin.TimeTrackingIssueTab;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.dto.ReportGroup;
import jetbrains.youtrack.timetracking.report.dto.ReportLine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

/**
 * The constructors are protected, so instances come from TimeReportBodyBuilder.create() and are
 * filled through the builder's setters.
 */
public class TimeReportBodyTemplate extends ReportBodyTemplate {

  /**
   * Holds the data for the whole table. It must be set through the builder before rendering,
   * because doRenderTimeReportBody dereferences it on its first check with no null test.
   */
  private ReportDto reportDto;

  protected TimeReportBodyTemplate() {
  }

  protected void init(TimeReportBodyBuilder builder) {
    super.init(builder);
  }

  private final void doRenderTimeReportBody(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {

    {
      builderContext.appendIndent();
      builderContext.append("<div id=\"timeReportBody\" class=\"tt-report-body\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // An empty group list produces a text hint instead of an empty table. The first link
        // carries the HTML-escaped report name in a reportName attribute next to
        // reportType="time", and the second link is found by its timeReportIntervalSelector class.
        if (Sequence.fromIterable(reportDto.getGroups()).isEmpty()) {
          {
            builderContext.appendIndent();
            builderContext.append("There is no data matching your request. Try to change ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a class=\"editReportSelector\" href=\"javascript:void(0)\" reportType=\"time\" reportName=\"");
            // report is not declared in this class; it is the value set by the builder's
            // report(...) call, and its name attribute is read with a null default.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
            builderContext.append("\">the criteria</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" or ");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<a class=\"timeReportIntervalSelector\" href=\"javascript:void(0)\">the reporting interval</a>");
            builderContext.appendNewLine();
          }
        } else {
          {
            builderContext.appendIndent();
            builderContext.append("<table>");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("<thead>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {
                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  {
                    builderContext.appendIndent();
                    builderContext.append("<th class=\"tt-report-head\"");
                    // Per-issue rows have both an issue-id cell and a summary cell, so the heading
                    // spans those two columns; per-user rows have only the user-name cell.
                    if (!(reportDto.getPerUser())) {
                      builderContext.append(" colspan=\"2\"");
                    }
                    builderContext.append(">");
                    // Example: perUser false with groupBy "Project" gives "Issues, grouped by
                    // Project", while a null or empty groupBy gives just "Issues".
                    builderContext.append(HtmlStringUtil.html((reportDto.getPerUser() ? "Users" : "Issues") + (isNullOrEmpty(reportDto.getGroupBy()) ? "" : ", grouped by " + reportDto.getGroupBy())));
                    builderContext.append("</th>");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendIndent();
                  builderContext.append("<th class=\"tt-report-head tt-report-estimated\">Time Estimated</th>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("<th class=\"tt-report-head\">Time Spent</th>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</tr>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</thead>");
              builderContext.appendNewLine();
            }
            {
              // Each group writes an optional heading row followed by its line rows, in the order
              // the DTO returns the groups.
              for (ReportGroup group : reportDto.getGroups()) {
                // The group heading row appears only when the report is grouped. In an ungrouped
                // report the loop still runs over the groups, but only their line rows are
                // written.
                if (isNotNullOrEmpty(reportDto.getGroupBy())) {
                  {
                    builderContext.appendIndent();
                    builderContext.append("<tr class=\"tt-report-group\">");
                    builderContext.appendNewLine();
                    builderContext.increaseIndent();
                    {
                      {
                        builderContext.appendIndent();
                        builderContext.append("<td");
                        if (!(reportDto.getPerUser())) {
                          builderContext.append(" colspan=\"2\"");
                        }
                        builderContext.append(">");
                        builderContext.append(HtmlStringUtil.html(reportDto.getGroupBy()));
                        builderContext.append(": ");
                        builderContext.append(HtmlStringUtil.html(group.getName()));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"tt-report-estimated\">");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        // A zero group estimation shows as an em dash instead of a zero period.
                        // Unlike the line rows, this check ignores perUser, so grouped per-user
                        // reports still show group estimations.
                        if (group.getEstimation() != 0) {
                          builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(group.getEstimation()))));
                        } else {
                          builderContext.append("&mdash;");
                        }
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</td>");
                      builderContext.appendNewLine();
                      builderContext.appendIndent();
                      builderContext.append("<td class=\"tt-report-spent\">");
                      // Time spent is always formatted, even when it is zero, and uses the same
                      // call as the group estimation, without the extra flag that line rows pass.
                      builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(group.getDuration()))));
                      builderContext.append("</td>");
                      builderContext.appendNewLine();
                    }
                    builderContext.decreaseIndent();
                    builderContext.appendIndent();
                    builderContext.append("</tr>");
                    builderContext.appendNewLine();
                  }
                }
                {
                  // getLines receives the perUser flag, so the group decides which lines to return
                  // for the chosen layout.
                  for (ReportLine line : group.getLines(reportDto.getPerUser())) {
                    {
                      builderContext.appendIndent();
                      builderContext.append("<tr>");
                      builderContext.appendNewLine();
                      builderContext.increaseIndent();
                      {
                        if (!(reportDto.getPerUser())) {
                          {
                            builderContext.appendIndent();
                            builderContext.append("<td class=\"tt-report-td\">");
                            builderContext.appendNewLine();
                            builderContext.increaseIndent();
                            {
                              builderContext.appendIndent();
                              builderContext.append("<a href=\"");
                              // The link opens the issue page for line.getIssueId(), with a #tab=
                              // fragment taken from the timeTrackingIssueTab bean's id. Both beans
                              // are looked up from ServiceLocator again for every per-issue line.
                              builderContext.append(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", line.getIssueId(), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))) + "#tab=" + ((TimeTrackingIssueTab)ServiceLocator.getBean("timeTrackingIssueTab")).getId());
                              builderContext.append("\">");
                              builderContext.append(HtmlStringUtil.html(line.getIssueId()));
                              builderContext.append("</a>");
                              builderContext.appendNewLine();
                            }
                            builderContext.decreaseIndent();
                            builderContext.appendIndent();
                            builderContext.append("</td>");
                            builderContext.appendNewLine();
                          }
                        }
                        builderContext.appendIndent();
                        builderContext.append("<td class=\"tt-report-td tt-report-item-summary\">");
                        // The same column holds the user name in per-user reports and the issue
                        // summary in per-issue reports.
                        builderContext.append(HtmlStringUtil.html((reportDto.getPerUser() ? line.getUserName() : line.getIssueSummary())));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("<td class=\"tt-report-td tt-report-estimated\">");
                        builderContext.appendNewLine();
                        builderContext.increaseIndent();
                        {
                          // Per-user reports never show line estimations, and a zero estimation
                          // also shows an em dash. Only per-issue lines with a nonzero estimation
                          // get a formatted period, passed with the extra true argument that group
                          // and total rows leave out.
                          if ((reportDto.getPerUser() || line.getEstimation() == 0)) {
                            builderContext.append("&mdash;");
                          } else {
                            builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(line.getEstimation()), true)));
                          }
                        }
                        builderContext.decreaseIndent();
                        builderContext.appendIndent();
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                        builderContext.appendIndent();
                        builderContext.append("<td class=\"tt-report-td tt-report-spent\">");
                        // Line time spent is always formatted with the same true argument as line
                        // estimations, so both line columns share one representation.
                        builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(line.getDuration()), true)));
                        builderContext.append("</td>");
                        builderContext.appendNewLine();
                      }
                      builderContext.decreaseIndent();
                      builderContext.appendIndent();
                      builderContext.append("</tr>");
                      builderContext.appendNewLine();
                    }
                  }
                }
              }
            }
            {
              {
                builderContext.appendIndent();
                builderContext.append("<tr>");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                {
                  builderContext.appendIndent();
                  builderContext.append("<td colspan=\"");
                  // The footer cell spans the full table width: 3 columns per user (name,
                  // estimated, spent) and 4 per issue (id, summary, estimated, spent), matching
                  // the heading row.
                  builderContext.append(HtmlStringUtil.html(reportDto.getPerUser() ? 3 : 4));
                  builderContext.append("\" class=\"tt-report-foot tt-report-spent\">Total time spent:<span class=\"tt-report-total\">");
                  builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.getTotalDuration()))));
                  builderContext.append("</span>");
                }
                {
                  // The "out of" total estimation goes inside the same footer cell, and only for
                  // per-issue reports whose total estimation is nonzero.
                  if ((!(reportDto.getPerUser())) && reportDto.getTotalEstimation() != 0) {
                    builderContext.append("<div class=\"lightText\">out of ");
                    builderContext.append(HtmlStringUtil.html(Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.getTotalEstimation()))));
                    builderContext.append("</div>");
                  }
                }
                builderContext.append("</td>");
                builderContext.appendNewLine();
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
          }
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * An anonymous IRenderable wraps doRenderTimeReportBody so the superclass render decides when
   * the body markup is written; the callback given here is forwarded as that method's inheritor
   * argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
      super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderTimeReportBody(builderContext, callback);      
      }
    });
  }

  /**
   * Casts both the builder's template and the builder itself to this class's types, so the builder
   * must come from TimeReportBodyBuilder.create(); any other builder causes a ClassCastException.
   * Call the setters before build, since build only runs init and returns the same instance.
   */
  public static TimeReportBodyTemplate build(BaseTemplate.Builder builder) {
    TimeReportBodyTemplate template = (TimeReportBodyTemplate)builder.template;
    template.init((TimeReportBodyBuilder)builder);
    return template;
  }

  public static class TimeReportBodyBuilder extends ReportBodyBuilder {

    protected TimeReportBodyBuilder(TimeReportBodyTemplate template) {
      super(template);
    }

    /**
     * Writes straight into the wrapped template and returns the builder, so calls can be chained
     * before build().
     */
    public TimeReportBodyBuilder reportDto(ReportDto value) {
      ((TimeReportBodyTemplate)this.template).reportDto = value;
      return this;
    }

    public static TimeReportBodyBuilder create() {
      return new TimeReportBodyBuilder(new TimeReportBodyTemplate());
    }
  }
  /**
   * isNullOrEmpty and isNotNullOrEmpty are exact complements: null and "" give true here and false
   * in the other, and "Project" gives the reverse.
   */
  public static boolean isNullOrEmpty(String string) {
    return string == null || string.length() == 0;
  }

  public static boolean isNotNullOrEmpty(String string) {
    return string != null && string.length() > 0;
  }
}
