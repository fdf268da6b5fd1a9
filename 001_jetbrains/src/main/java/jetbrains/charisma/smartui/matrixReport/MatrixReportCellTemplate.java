/*
 * Renders one matrix report cell as a link whose tooltip, target and displayed number come from
 * fields that the builder sets before build. The CSS class depends on whether the count is zero,
 * so empty cells can be styled apart from non-empty ones.
 */
package jetbrains.charisma.smartui.matrixReport;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class MatrixReportCellTemplate extends BaseTemplate {
  private String query;
  private int count;
  private String title;
  protected MatrixReportCellTemplate() {
  }
  protected void init(MatrixReportCellBuilder builder) {
    super.init(builder);
  }
  /**
   * The inheritor argument is accepted but not used.
   */
  private final void doRenderMatrixReportCell(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<a title=\"");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("\" href=\"");
    builderContext.append(HtmlStringUtil.html(query));
    builderContext.append("\" class=\"");
    // A separating space is always written, so the class attribute is "ordinary-cell " for a
    // non-zero count and " empty-cell" for zero. Negative counts also take the ordinary class.
    if (count != 0) {
      builderContext.append("ordinary-cell");
    }
    builderContext.append(" ");
    if (count == 0) {
      builderContext.append("empty-cell");
    }
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(count));
    builderContext.append("</a>");
    builderContext.appendNewLine();

  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    // Cell rendering runs as a callback inside BaseTemplate.render, and the caller's callback is
    // passed through as inheritor.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        MatrixReportCellTemplate.this.doRenderMatrixReportCell(builderContext, callback);
      }
    });
  }

  /**
   * Expects a MatrixReportCellBuilder whose template is a MatrixReportCellTemplate; any other
   * builder fails its cast.
   */
  public static MatrixReportCellTemplate build(BaseTemplate.Builder builder) {
    MatrixReportCellTemplate template = (MatrixReportCellTemplate) builder.template;
    template.init((MatrixReportCellBuilder) builder);
    return template;
  }
  /**
   * Setters write straight into the template made by create() and return the builder so calls can
   * be chained.
   */
  public static class MatrixReportCellBuilder extends Builder {
    protected MatrixReportCellBuilder(MatrixReportCellTemplate template) {
      super(template);
    }

    public MatrixReportCellBuilder query(String value) {
      ((MatrixReportCellTemplate) this.template).query = value;
      return this;
    }
    public MatrixReportCellBuilder count(int value) {
      ((MatrixReportCellTemplate) this.template).count = value;
      return this;
    }
    public MatrixReportCellBuilder title(String value) {
      ((MatrixReportCellTemplate) this.template).title = value;
      return this;
    }
    public static MatrixReportCellBuilder create() {
      return new MatrixReportCellBuilder(new MatrixReportCellTemplate());
    }
  }
}
