/*
 * Renders a matrix report's data as an HTML table inside a print-body div. The table has a header
 * row of X column names plus a Total heading, one row per Y column with a count for each X column
 * and that Y column's size, and a final totals row. The data and the starting value of the running
 * total are set through the nested builder. build then initialises the template, and render hands
 * the table markup to the base template through a callback. Indentation is raised after each
 * opening tag and lowered before its closing tag, so the nested markup lines up in the output.
 */
package jetbrains.charisma.smartui.matrixReport;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportGridTemplate extends BaseTemplate {
  /**
   * Source for every header, cell and total; set only through the builder's data method and
   * dereferenced without a null check while rendering, so it must be set before render runs.
   */
  private MatrixReportData data;
  /**
   * Running sum of X column sizes, grown while the totals row is written; it starts at 0 unless
   * the builder's totalTotal method sets another value, and that start is included in the grand
   * total cell.
   */
  private int totalTotal = 0;

  protected MatrixReportGridTemplate() {
  }

  protected void init(MatrixReportGridBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the whole grid in one pass (header, one body row per Y column, then the totals row),
   * with each branch closing exactly the tags it opened so the output stays balanced.
   */
  private final void doRenderMatrixReportGrid(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"mr-print-body\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table>");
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
    // The empty corner cell sits above the column of Y axis names.
    builderContext.append("<th class=\"first\"></th>");
    builderContext.appendNewLine();

    // With no X parameters the header gets a single spanning Nothing found cell instead of column
    // names and a Total heading.
    if (data.xParamsNotEmpty()) {
      for (Column xCol : data.getXColumns()) {
        builderContext.appendIndent();
        builderContext.append("<th>");
        builderContext.append(HtmlStringUtil.html(xCol.getDisplayName()));
        builderContext.append("</th>");
        builderContext.appendNewLine();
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

    // Body and totals rows appear only when there are Y parameters; otherwise one placeholder row
    // replaces them.
    if (data.yParamsNotEmpty()) {
      for (Column yCol : data.getYColumns()) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();

        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<td class=\"axis\">");
        builderContext.append(HtmlStringUtil.html(yCol.getDisplayName()));
        builderContext.append("</td>");
        builderContext.appendNewLine();

        // Cells follow the same getXColumns order as the header, so each count sits under its
        // column name; getCount is asked for this X and Y pair.
        for (Column xCol : data.getXColumns()) {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(data.getCount(xCol, yCol)));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }

        // The row total is the Y column's own size as reported by getSize, not a sum of the counts
        // printed in this row.
        builderContext.appendIndent();
        builderContext.append("<td class=\"total\">");
        builderContext.append(HtmlStringUtil.html(yCol.getSize()));
        builderContext.append("</td>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();

        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }

      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      // X parameters are checked again because this row needs X columns to fill; without them it
      // gets one blank spanning cell.
      if (data.xParamsNotEmpty()) {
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

        // Each cell shows one X column's size while totalTotal grows by it, because Java reads the
        // left -(totalTotal) before the += runs: with a start of 0 and sizes 3 and 5, the cells
        // show -0+(0+3)=3 and -3+(3+5)=5, leaving totalTotal at 8.
        for (Column xCol : data.getXColumns()) {
          builderContext.appendIndent();
          builderContext.append("<td class=\"total\">");
          // adds the column size to the running total and prints the column size itself
          builderContext.append(HtmlStringUtil.html(-(totalTotal) + (totalTotal += xCol.getSize())));
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }

        // The grand total prints the accumulated totalTotal, for example 8 after sizes 3 and 5
        // with a start of 0.
        builderContext.appendIndent();
        builderContext.append("<td class=\"total\">");
        builderContext.append(HtmlStringUtil.html(totalTotal));
        builderContext.append("</td>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<td colspan=\"2\">&nbsp;</td>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<tr><td class=\"axis\">Nothing found</td><td colspan=\"3\">&nbsp;</td></tr>");
      builderContext.appendNewLine();
    }

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * The base template receives an anonymous IRenderable and decides when the grid body is written;
   * the caller's callback is forwarded to doRenderMatrixReportGrid.
   */
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderMatrixReportGrid(builderContext, callback);
      }
    });
  }

  /**
   * Casts the builder's template back to this class and runs init; the builder must come from
   * MatrixReportGridBuilder.create, or the casts throw ClassCastException.
   */
  public static MatrixReportGridTemplate build(Builder builder) {
    MatrixReportGridTemplate template = (MatrixReportGridTemplate) builder.template;
    template.init((MatrixReportGridBuilder) builder);
    return template;
  }

  public static class MatrixReportGridBuilder extends Builder {
    protected MatrixReportGridBuilder(MatrixReportGridTemplate template) {
      super(template);
    }

    /**
     * Fluent setter that writes straight into the template held by the builder and returns the
     * same builder for chaining.
     */
    public MatrixReportGridBuilder data(MatrixReportData value) {
      ((MatrixReportGridTemplate) template).data = value;
      return this;
    }

    public MatrixReportGridBuilder totalTotal(int value) {
      ((MatrixReportGridTemplate) template).totalTotal = value;
      return this;
    }

    /**
     * Pairs a new template with a new builder; pass the result to build once the setters have run.
     */
    public static MatrixReportGridBuilder create() {
      return new MatrixReportGridBuilder(new MatrixReportGridTemplate());
    }
  }
}
