/*
 * Renders a saved matrix report as HTML inside the page layout supplied by ReportLayoutTemplate. A
 * caller gets a MatrixReportBuilder from create(), sets the report entity on it, and passes it to
 * build(), which runs init and returns the template tied to that builder. render() gives the
 * parent's render a callback, and that callback writes the report markup. The markup is a wrapper
 * div holding the toolbar, the calculation time, the escaped title and query, and the body drawn
 * from the report's saved data. A script follows that builds a client-side
 * reports.MatrixReportsController from the report name and folder details.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.templates.ReportCalculationDateTimeTemplate;
import jetbrains.charisma.smartui.report.templates.ReportLayoutTemplate;
import jetbrains.charisma.smartui.report.templates.ReportToolbarTemplate;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportTemplate extends ReportLayoutTemplate {
  /**
   * The report entity being shown, set through MatrixReportBuilder.report(). Every part of the
   * markup reads it, so it has to be set before render runs.
   */
  private Entity report;
  /**
   * Instances come from MatrixReportBuilder.create(), which pairs each template with its own
   * builder.
   */
  protected MatrixReportTemplate() {
  }
  /**
   * Hands the report to the builder before the parent's init runs, so this class's step always
   * comes first.
   */
  protected void init(final MatrixReportBuilder builder) {
    {
      builder.r(report);
    }
    super.init(builder);
  }
  /**
   * Writes the markup into builderContext in document order. The increase and decrease indent
   * pairs only shape the whitespace and must stay balanced around each nested block.
   */
  private final void doRenderMatrixReport(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback_) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report matrix-report\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    BaseTemplate.include(ReportToolbarTemplate.build(ReportToolbarTemplate.ReportToolbarBuilder.create().report(report).type("matrix")), builderContext);
    BaseTemplate.include(ReportCalculationDateTimeTemplate.build(ReportCalculationDateTimeTemplate.ReportCalculationDateTimeBuilder.create().report(report)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-title\">");
    // The name is read with a null default and HTML-escaped, so markup characters in a report name
    // show as text.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"tt-report-query\"><span>");
    // The folder display name and the query text below are escaped the same way before output.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
    builderContext.append("</span>");
    builderContext.append(HtmlStringUtil.html(((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The saved data is cast to MatrixReportData, so a report whose saved data has another type
    // fails here with a ClassCastException.
    BaseTemplate.include(MatrixReportBodyTemplate.build(MatrixReportBodyTemplate.MatrixReportBodyBuilder.create().data(((MatrixReportData)((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report))).report(report)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The script runs the controller setup once the page is ready, using the jQuery $(function)
    // form.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Each argument sits between literal double quotes, so stringLiteral escaping keeps quotes or
    // backslashes in a value from ending the JavaScript string early.
    builderContext.append("new reports.MatrixReportsController(\"");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(folder)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(folder, "")));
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
   * The callback ignores the renderable the parent passes in and forwards this call's callback_ to
   * doRenderMatrixReport.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback_) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        MatrixReportTemplate.this.doRenderMatrixReport(builderContext, callback_);
      }
    });
  }
  /**
   * Expects the builder from MatrixReportBuilder.create(). Any other builder class makes the cast
   * throw a ClassCastException.
   */
  public static MatrixReportTemplate build(BaseTemplate.Builder builder) {
    MatrixReportTemplate template = ((MatrixReportTemplate)((MatrixReportBuilder)builder).template);
    template.init(((MatrixReportBuilder)builder));
    return template;
  }
  public static class MatrixReportBuilder extends ReportLayoutTemplate.ReportLayoutBuilder {
    protected MatrixReportBuilder(MatrixReportTemplate template) {
      super(template);
    }
    /**
     * Stores the entity straight on the paired template and returns this, so calls can be chained
     * before build().
     */
    public MatrixReportBuilder report(Entity value) {
      ((MatrixReportTemplate)this.template).report = value;
      return this;
    }
    public static MatrixReportBuilder create() {
      return new MatrixReportBuilder(new MatrixReportTemplate());
    }
  }
}
