/*
 * Renders the body of a matrix report as HTML. Either axis having no columns produces only a
 * message with a link for editing the report's criteria. Otherwise it emits a table: a header row
 * of X columns, one row per Y column with a count per X column and a row total, and a final row of
 * X column totals with a grand total. The builder fills the fields before rendering. Each count
 * cell is delegated to MatrixReportCellTemplate, with its link built by displayQuery. The odd and
 * totalTotal fields are changed while rendering, so a template instance carries that state from
 * row to row.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.report.templates.ReportBodyTemplate;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportBodyTemplate extends ReportBodyTemplate {
  /**
   * Supplies the columns, counts, filter names and per-cell queries; it must be set through the
   * builder before rendering.
   */
  private MatrixReportData data;
  /**
   * Row-striping flag that each body row and the totals row flip before testing; starting at true,
   * the first Y row gets no "odd" class and the second does.
   */
  private boolean odd = true;
  /**
   * Running grand total, increased by every X column's size while the totals row is written;
   * whatever the builder sets is the starting value.
   */
  private int totalTotal = 0;
  /**
   * Turns a cell's query into a link under the report's folder. It drops as many leading
   * characters as the folder's referring query has, without checking that they match. For example,
   * with a 10-character referring query the first 10 characters are cut, and StringUtils.substring
   * returns an empty string for a shorter query.
   */
  private _FunctionTypes._return_P1_E0<? extends String, ? super String> displayQuery = new _FunctionTypes._return_P1_E0<String, String>() {
    @Override
    public String invoke(String query) {
      Entity folder = AssociationSemantics.getToOne(MatrixReportBodyTemplate.this.report, "folder");
      query = StringUtils.substring(query, SpecialFolders.getReferringQuery(folder).length());
      return SpecialFolders.getUrl(folder, query);
    }
  };
  protected MatrixReportBodyTemplate() {
  }
  protected void init(MatrixReportBodyBuilder builder) {
    super.init(builder);
  }
  /**
   * Writes the whole body in a single pass. The inheritor argument is accepted but not used here.
   */
  private final void doRenderMatrixReportBody(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // Both axes need at least one column for the table to be drawn. The later xParamsNotEmpty and
    // yParamsNotEmpty checks are separate flags and can still select their "Nothing found"
    // branches.
    if (Sequence.fromIterable(this.data.getXColumns()).isEmpty() || Sequence.fromIterable(this.data.getYColumns()).isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("There is no data matching your request. Try to change ");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      // The report name goes into a custom attribute, HTML-escaped, so client-side code can tell
      // which matrix report to edit.
      builderContext.append("<a class=\"editReportSelector\" href=\"javascript:void(0)\" reportType=\"matrix\" reportName=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(this.report, "name", String.class, null)));
      builderContext.append("\">the criteria</a>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();


    } else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"Report\">");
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
      // The top-left header cell holds a small nested table: the X axis field and its sort order
      // above, and the Y axis field and its sort order below.
      builderContext.append("<th class=\"first\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<td title=\"");
      // Both axis rows read the report as an IssueReport. The sort order's enum constant name
      // appears as the tooltip and again as text next to the axis field's presentation.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "xSortOrder"), "__ENUM_CONST_NAME__", String.class, null)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "xReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "xReportAxis")).getPresentation()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "xSortOrder"), "__ENUM_CONST_NAME__", String.class, null));
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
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
      // Same layout as the X axis row, taken from yReportAxis and ySortOrder, with its own CSS
      // class.
      builderContext.append("<td class=\"report-axis-d\" title=\"");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "ySortOrder"), "__ENUM_CONST_NAME__", String.class, null)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "yReportAxis"), "MatrixReportAxis")).getField(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "yReportAxis")).getPresentation()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(DnqUtils.cast(this.report, "IssueReport"), "ySortOrder"), "__ENUM_CONST_NAME__", String.class, null));
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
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

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      // Header cells are written once per X column, followed by a Total header, and the data rows
      // below emit cells in the same order. When the flag is false, a single two-column "Nothing
      // found" cell is written.
      if (this.data.xParamsNotEmpty()) {
        {
          Iterable<Column> headerXColumns = this.data.getXColumns();
          for (Column xCol : headerXColumns) {
            builderContext.appendIndent();
            builderContext.append("<th>");
            builderContext.append(HtmlStringUtil.html(xCol.getDisplayName()));
            builderContext.append("</th>");
            builderContext.appendNewLine();
          }
        }
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<b>Total</b>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</th>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<th colspan=\"2\">Nothing found</th>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      if (this.data.yParamsNotEmpty()) {
        {
          Iterable<Column> yColumns = this.data.getYColumns();
          for (Column yCol : yColumns) {
            builderContext.appendIndent();
            builderContext.append("<tr class=\"");
            // The assignment both flips the flag and yields the new value, so the class alternates
            // between "odd" and empty from row to row.
            if (odd = !odd) {
              builderContext.append("odd");
            }
            builderContext.append("\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();

            builderContext.appendIndent();
            builderContext.append("<td class=\"axis\">");
            builderContext.append(HtmlStringUtil.html(yCol.getDisplayName()));
            builderContext.append("</td>");
            builderContext.appendNewLine();
            {
              // getXColumns is walked again for every Y row, so each row has one count cell per X
              // column in header order.
              Iterable<Column> rowXColumns = this.data.getXColumns();
              for (Column xCol : rowXColumns) {
                builderContext.appendIndent();
                builderContext.append("<td>");
                // Each cell links to the query for this X/Y pair passed through displayQuery. Its
                // tooltip reads "<X filter>: <x name> | <Y filter>: <y name>".
                BaseTemplate.include(MatrixReportCellTemplate.build(MatrixReportCellTemplate.MatrixReportCellBuilder.create().query(displayQuery.invoke(this.data.getQuery(xCol, yCol))).count(this.data.getCount(xCol, yCol)).title(this.data.getXFilter() + ": " + xCol.getDisplayName() + " | " + this.data.getYFilter() + ": " + yCol.getDisplayName())), builderContext);
                builderContext.append("</td>");
                builderContext.appendNewLine();
              }
            }
            builderContext.appendIndent();
            builderContext.append("<td class=\"total\">");
            // The row total uses the Y column's own size and query string rather than a sum of the
            // cells in this row.
            BaseTemplate.include(MatrixReportCellTemplate.build(MatrixReportCellTemplate.MatrixReportCellBuilder.create().query(displayQuery.invoke(yCol.getQueryString())).count(yCol.getSize()).title(this.data.getYFilter() + ": " + yCol.getDisplayName())), builderContext);
            builderContext.append("</td>");
            builderContext.appendNewLine();

            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</tr>");
            builderContext.appendNewLine();
          }
        }
        // The totals row toggles the same flag, so it continues the stripe pattern after the last
        // Y row.
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        if (odd = !odd) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        if (this.data.xParamsNotEmpty()) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"axis total\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();

          builderContext.appendIndent();
          builderContext.append("<b>Total</b>");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          {
            Iterable<Column> totalXColumns = this.data.getXColumns();
            // Java evaluates -totalTotal before the compound assignment runs. With totalTotal at 5
            // and a column size of 3, the count is -5 + 8 = 3 and totalTotal becomes 8.
            for (Column xCol : totalXColumns) {
              builderContext.appendIndent();
              builderContext.append("<td class=\"total\">");
              // adds the column size to the grand total and passes the column size as the cell count
              BaseTemplate.include(MatrixReportCellTemplate.build(MatrixReportCellTemplate.MatrixReportCellBuilder.create().query(displayQuery.invoke(xCol.getQueryString())).count(-totalTotal + (totalTotal += xCol.getSize())).title(this.data.getXFilter() + ": " + xCol.getDisplayName())), builderContext);
              builderContext.append("</td>");
              builderContext.appendNewLine();
            }
          }
          builderContext.appendIndent();
          builderContext.append("<td class=\"total\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          // The grand-total cell links to the report's complete stored query under its folder
          // without going through displayQuery. It shows totalTotal, which is only final after the
          // loop above.
          builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(AssociationSemantics.getToOne(this.report, "folder"), PrimitiveAssociationSemantics.get(this.report, "query", String.class, null))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(totalTotal));
          builderContext.append("</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          // When the X axis flag is false, the totals row becomes a blank two-column cell, and
          // totalTotal is never added to.
          builderContext.append("<td colspan=\"2\">&nbsp;</td>");
          builderContext.appendNewLine();
        }

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        // A single placeholder row replaces all Y rows and the totals row.
        builderContext.append("<tr><td class=\"axis\">Nothing found</td><td colspan=\"3\">&nbsp;</td></tr>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();

    }
  }

  /**
   * The body is handed to the superclass wrapped as a callback, so ReportBodyTemplate decides when
   * it runs. The caller's callback is passed along as inheritor, and the wrapper's own second
   * argument is ignored.
   */
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        MatrixReportBodyTemplate.this.doRenderMatrixReportBody(builderContext, callback);
      }
    });
  }

  /**
   * The builder's template must be a MatrixReportBodyTemplate and the builder a
   * MatrixReportBodyBuilder, or the casts throw ClassCastException.
   */
  public static MatrixReportBodyTemplate build(BaseTemplate.Builder builder) {
    MatrixReportBodyTemplate template = (MatrixReportBodyTemplate) builder.template;
    template.init((MatrixReportBodyBuilder) builder);
    return template;
  }
  /**
   * Each setter writes directly into the template created by create() and returns the builder so
   * calls can be chained before build.
   */
  public static class MatrixReportBodyBuilder extends ReportBodyBuilder {
    protected MatrixReportBodyBuilder(MatrixReportBodyTemplate template) {
      super(template);
    }

    public MatrixReportBodyBuilder data(MatrixReportData value) {
      ((MatrixReportBodyTemplate) this.template).data = value;
      return this;
    }
    /**
     * Sets the initial stripe state; because every row flips it before testing, true makes the
     * first row unstriped.
     */
    public MatrixReportBodyBuilder odd(boolean value) {
      ((MatrixReportBodyTemplate) this.template).odd = value;
      return this;
    }
    /**
     * Sets the starting value for the grand total, which the totals row then increases.
     */
    public MatrixReportBodyBuilder totalTotal(int value) {
      ((MatrixReportBodyTemplate) this.template).totalTotal = value;
      return this;
    }
    /**
     * Replaces the default folder-relative link mapping applied to every count cell's query.
     */
    public MatrixReportBodyBuilder displayQuery(_FunctionTypes._return_P1_E0<? extends String, ? super String> value) {
      ((MatrixReportBodyTemplate) this.template).displayQuery = value;
      return this;
    }
    public static MatrixReportBodyBuilder create() {
      return new MatrixReportBodyBuilder(new MatrixReportBodyTemplate());
    }
  }
}
