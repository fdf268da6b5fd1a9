/*
 * Renders the report area inside a div with id reportBody, choosing its content from the report
 * entity's state. Ready reports show the caller's renderable plus a script setting the last
 * calculation time. Reports in error show a message matched to the stored error kind. Reports
 * still being calculated show a progress placeholder. The report entity is set on the builder
 * before build(), and it is read through the Report persistent class and association accessors
 * each time a check runs.
 */
package jetbrains.charisma.smartui.report.templates;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.report.ReportErrorImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportStateImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportBodyTemplate extends jetbrains.mps.webr.stateless.template.runtime.BaseTemplate {
  /**
   * Entity whose state, error, lastCalculated, name and type drive the output. It is protected, so
   * subclasses in the package can read it.
   */
  protected Entity report;

  protected ReportBodyTemplate() {
  }

  protected void init(ReportBodyBuilder builder) {
    super.init(builder);
  }

  private void doRenderReportBody(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"reportBody\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // States are tested in a fixed order: READY, then ERROR, then calculating. A report that
    // matches none of them produces only the empty wrapper div.
    if (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).isInState(ReportStateImpl.READY.get(), report)) {
      BaseTemplate.include(callback, builderContext);
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\">");
      builderContext.appendIndent();
      builderContext.append("var currentReportLastCalculated = \"");
      // Reads lastCalculated as a Long, converts it to the current user's time zone, and formats
      // it with the "humanDateTime" formatter. The result is then run through
      // JsStringUtil.stringLiteral before being placed inside the quotes of a JavaScript variable
      // assignment.
      builderContext.append(JsStringUtil.stringLiteral(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "lastCalculated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
      builderContext.append("\";");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();
    } else if (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).isInState(ReportStateImpl.ERROR.get(), report)) {
      // Compares the report's error association against the INCORRECT_QUERY constant. If the
      // report has no error set, the comparison is false unless the constant is also null.
      if (equalsIncorrectQuery(AssociationSemantics.getToOne(report, "error"), ReportErrorImpl.INCORRECT_QUERY.get())) {
        builderContext.appendIndent();
        // The link's reportType and reportName attributes carry the report's type and name,
        // HTML-escaped because they sit inside attribute quotes. &#39; is the HTML entity for an
        // apostrophe.
        builderContext.append("The report could not be calculated because the query it&#39;s using is incorrect. Please try to change <a class=\"editReportSelector\" href=\"javascript:void(0)\" reportType=\"");
        builderContext.append(HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getType(report)));
        builderContext.append("\" reportName=\"");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
        builderContext.append("\">the criteria</a>.");
        builderContext.appendNewLine();
      } else if (equalsTooLong(AssociationSemantics.getToOne(report, "error"), ReportErrorImpl.TOO_LONG.get())) {
        builderContext.appendIndent();
        builderContext.append("The report could not be calculated because it is too large. Please try to change <a class=\"editReportSelector\" href=\"javascript:void(0)\" reportType=\"");
        builderContext.append(HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getType(report)));
        builderContext.append("\" reportName=\"");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
        builderContext.append("\">the criteria</a>.");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("The report could not be calculated due to a technical failure.");
        builderContext.appendNewLine();
      }
    } else if (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).isCalculating(report)) {
      builderContext.appendIndent();
      builderContext.append("<div id=\"reportPlaceholder\" class=\"tt-report-body\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"progress\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"light\">Calculating...</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the indent opened at the start, so every branch, including the one that writes
    // nothing, leaves the indent balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable callback) {
    // Forwards the captured outer callback, which is the ready-state content, to
    // doRenderReportBody and ignores the base class's parameter.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable parameter) {
        ReportBodyTemplate.this.doRenderReportBody(builderContext, callback);
      }
    });
  }

  public static ReportBodyTemplate build(Builder builder) {
    ReportBodyTemplate template = (ReportBodyTemplate) builder.template;
    template.init((ReportBodyBuilder) builder);
    return template;
  }

  /**
   * Null-tolerant equality: a null left side is equal only to a null right side. For example,
   * (null, INCORRECT_QUERY constant) gives false, and (null, null) gives true. equalsTooLong below
   * has the same logic.
   */
  private static boolean equalsIncorrectQuery(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  private static boolean equalsTooLong(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }

  public static class ReportBodyBuilder extends BaseTemplate.Builder {
    protected ReportBodyBuilder(ReportBodyTemplate template) {
      super(template);
    }

    public ReportBodyBuilder report(Entity report) {
      ((ReportBodyTemplate) template).report = report;
      return this;
    }

    public static ReportBodyBuilder create() {
      return new ReportBodyBuilder(new ReportBodyTemplate());
    }
  }
}
