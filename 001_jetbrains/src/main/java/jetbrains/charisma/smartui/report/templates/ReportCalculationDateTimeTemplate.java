/*
 * Renders a "Calculated: <time>" line with a "Recalculate now" link, plus a script that wires the
 * link to a server-side recalculation. The container is made visible only when the report is
 * READY; otherwise it is still emitted but hidden. On click, the script hides the container, posts
 * a recalculate request for the page's current report type and name through a global
 * reportsController, and refreshes the report when the request completes. The page must therefore
 * define reportsController with restClient, currentReportType, currentReportName, handleError and
 * refreshReport.
 */
package jetbrains.charisma.smartui.report.templates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportStateImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportCalculationDateTimeTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {
  /**
   * Report whose state and lastCalculated value are shown. It is set only through the builder's
   * report().
   */
  private Entity report;

  protected ReportCalculationDateTimeTemplate() {
  }

  protected void init(ReportCalculationDateTimeBuilder builder) {
    super.init(builder);
  }

  private void doRenderReportCalculationDateTime(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-recalculate\" style=\"visibility: ");
    // Uses visibility rather than display, so a hidden box keeps its space in the layout.
    builderContext.append(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).isInState(ReportStateImpl.READY.get(), report) ? "visible" : "hidden");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Calculated: <span id=\"lastCalculated\">");
    // Formats the time whatever the report state is: lastCalculated is converted to the current
    // user's time zone and printed with the "humanDateTime" formatter, then passed through
    // HtmlStringUtil.html for the span content.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "lastCalculated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.append("</span>.");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a id=\"recalculate\" href=\"javascript:void(0)\">Recalculate now</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    // Wraps the binding in a jQuery ready handler so that the #recalculate link already exists in
    // the DOM when it is looked up.
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var recalc = $(\"#recalculate\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("recalc.click(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Hiding the parent div, the tt-recalculate container, removes both the time and the link
    // while the request runs.
    builderContext.append("recalc.parent().css(\"visibility\", \"hidden\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The REST call targets reports/{currentReportType}/{currentReportName}/recalculate with POST.
    // It runs with async: false, so the browser waits for the response, and failures are handed to
    // reportsController.handleError.
    builderContext.append("reportsController.restClient.resource({p: [\"reports\"]}).method(\"post\", {p: [\"reports\", reportsController.currentReportType, reportsController.currentReportName, \"recalculate\"]}).call({p: [\"reports\", null, null, \"recalculate\"], x: {error: reportsController.handleError, async: false}}).done(function (data, textStatus, jqXHR) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Runs only on success, through done, reloading the report so that its new state and time
    // replace this block.
    builderContext.append("reportsController.refreshReport();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Ends the output with an indented blank line.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable callback) {
    // Forwards the captured outer callback to doRenderReportCalculationDateTime, which does not
    // use it, and ignores the base class's parameter.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable parameter) {
        ReportCalculationDateTimeTemplate.this.doRenderReportCalculationDateTime(builderContext, callback);
      }
    });
  }

  public static ReportCalculationDateTimeTemplate build(Builder builder) {
    ReportCalculationDateTimeTemplate template = (ReportCalculationDateTimeTemplate) builder.template;
    template.init((ReportCalculationDateTimeBuilder) builder);
    return template;
  }
  public static class ReportCalculationDateTimeBuilder extends BaseTemplate.Builder {
    protected ReportCalculationDateTimeBuilder(ReportCalculationDateTimeTemplate template) {
      super(template);
    }

    /**
     * Stores the entity on the wrapped template. It must be called before build() and render(),
     * because rendering dereferences the report.
     */
    public ReportCalculationDateTimeBuilder report(Entity report) {
      ((ReportCalculationDateTimeTemplate) template).report = report;
      return this;
    }

    public static ReportCalculationDateTimeBuilder create() {
      return new ReportCalculationDateTimeBuilder(new ReportCalculationDateTimeTemplate());
    }
  }
}
