/*
 * Renders the printable view of a matrix report entity. It writes a title with the report's name,
 * then a parameters table showing its folder context, query text and last calculation time, then
 * the matrix grid built from the report's saved data. The report entity is set through the nested
 * builder, build runs init, and render passes the drawing to the inherited ReportPrintTemplate
 * logic through a callback. The grid comes from a MatrixReportGridTemplate that is included into
 * the same builder context, so its markup follows the parameters table.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportPrintTemplate extends ReportPrintTemplate {
  /**
   * Persistent report entity that every value in the output is read from; it must be set through
   * the builder's report method before rendering.
   */
  private Entity report;

  protected MatrixReportPrintTemplate() {
  }

  protected void init(MatrixReportPrintBuilder builder) {
    super.init(builder);
  }

  /**
   * Reads each display value from the report entity while writing, so the output reflects the
   * entity's state at render time.
   */
  private final void doRenderMatrixReportPrint(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"report-print-title\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<span>Matrix report: </span>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<span>");
    // name is read as a String property of the report, then HTML-escaped like every other value
    // written here.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(report, "name", String.class, null)));
    builderContext.append("</span>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<table class=\"report-print-parameters\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<td>Context:</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td>");
    // The report's folder link is turned into a display name, with Everything passed as the
    // fallback label.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(AssociationSemantics.getToOne(report, "folder"), "Everything")));
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<td>Query:</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td>");
    // The report entity is mapped to its ReportImpl persistent class instance, which then formats
    // the query of that same entity for display.
    builderContext.append(HtmlStringUtil.html(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getQueryPresenatation(report)));
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<td>Calculated:</td>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<td>");
    // The lastCalculated timestamp is read as a Long, converted to the time zone of the current
    // user's User instance, and printed with the humanDateTime formatter.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(report, "lastCalculated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
    builderContext.append("</td>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    // The report's saved data is cast to MatrixReportData and handed to a new grid template whose
    // totalTotal is left unset, so its grand total starts from 0; the grid is written into the
    // same builderContext after the parameters table.
    BaseTemplate.include(MatrixReportGridTemplate.build(MatrixReportGridTemplate.MatrixReportGridBuilder.create().data(((MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report)))), builderContext);
  }

  /**
   * Uses the same callback pattern as the grid template: the superclass render receives an
   * IRenderable that writes this print body with the caller's callback.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderMatrixReportPrint(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template back to this class and runs init; the builder must come from
   * MatrixReportPrintBuilder.create, or the casts throw ClassCastException.
   */
  public static MatrixReportPrintTemplate build(Builder builder) {
    MatrixReportPrintTemplate template = (MatrixReportPrintTemplate) builder.template;
    template.init((MatrixReportPrintBuilder) builder);
    return template;
  }

  public static class MatrixReportPrintBuilder extends ReportPrintBuilder {
    protected MatrixReportPrintBuilder(MatrixReportPrintTemplate template) {
      super(template);
    }

    /**
     * Fluent setter that stores the report entity in the builder's template and returns the
     * builder for chaining.
     */
    public MatrixReportPrintBuilder report(Entity value) {
      ((MatrixReportPrintTemplate) template).report = value;
      return this;
    }

    /**
     * Pairs a new print template with a new builder; call report on it, then pass it to build.
     */
    public static MatrixReportPrintBuilder create() {
      return new MatrixReportPrintBuilder(new MatrixReportPrintTemplate());
    }
  }
}
