/*
 * Renders one HTML table header cell (a th element) for a board column, using a Column object and
 * a flag for the first or last column. A caller builds it in order: ColumnTitleBuilder.create()
 * makes a fresh template, column(...) and firstOrLast(...) write straight into its fields,
 * build(...) runs init, and then render(...) writes the markup. The data flows one way: render
 * hands BaseTemplate an IRenderable that calls doRenderColumnTitle, which reads the fields and
 * appends text to the TemplateBuilderContext.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.sprint.dto.Column;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ColumnTitleTemplate extends BaseTemplate {
  /**
   * Supplies every value in the cell; it is read without a null check, so it must be set before
   * render.
   */
  private Column column;
  /**
   * When true, the cell gets one extra CSS class; when false, the class list is left unchanged.
   */
  private boolean firstOrLast;

  protected ColumnTitleTemplate() {
  }

  protected void init(ColumnTitleBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the cell in a fixed order: the opening th with its attributes, a link, a limits span,
   * an optional estimate div and a colored divider. Indentation goes up once after the opening tag
   * and down once before the closing tag, so each child line sits one level deeper.
   */
  private final void doRenderColumnTitle(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/ColumnTitleTemplate", "doRenderColumnTitle"));
    }
    builderContext.appendIndent();
    builderContext.append("<th _state=\"");
    builderContext.append(HtmlStringUtil.html(column.getName()));
    builderContext.append("\" _columnPresentation=\"");
    builderContext.append(HtmlStringUtil.html(column.getPresentation()));
    builderContext.append("\" class=\"sb-column-title ");
    // Adds the extra class only for an end column; otherwise the class attribute ends with a
    // trailing space.
    builderContext.append((firstOrLast ? "sb-column-title-utmost" : ""));
    builderContext.append("\" style=\"width: ");
    // The width is a percentage of the row, so a getWidth() of 25 renders as "width: 25%".
    builderContext.append(column.getWidth() + "%");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-column-issue-list-link\" href=\"");
    builderContext.append(HtmlStringUtil.html(column.getUrl()));
    builderContext.append("\" title=\"");
    // The tooltip is a localized message with the column's task count as its {0} argument.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ColumnTitle.{0}_tasks", new Object[]{column.getTasks()})));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(column.getPresentation()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"");
    // Overdue limits switch the span to the warning class; otherwise it reuses the link class.
    builderContext.append((column.areLimitsOverdue() ? "sb-column-wip-problem" : "sb-column-issue-list-link"));
    builderContext.append("\">");
    builderContext.append(column.getLimitsMessage());
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // The estimate sum is only shown when the board allows reading estimations; otherwise no div
    // is written.
    if (column.getBoard().getCanReadEstimation()) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-task-estimate sb-column-estimate\">");
      builderContext.append(column.getEstimationFieldSumPresentation());
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-column-title-divider ");
    // Resolves the column settings entity to its AgileColumnImpl instance and turns its color into
    // a class, so a color name X renders as "sb-X".
    builderContext.append("sb-" + ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column.getColumnSettings(), "AgileColumn")).getMyColor(column.getColumnSettings()));
    builderContext.append("\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string between an indent and a newline leaves a blank line after the
    // cell.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  /**
   * Passes BaseTemplate a callback that renders this column. The caller's callback is captured and
   * forwarded as the inheritor argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/ColumnTitleTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderColumnTitle(builderContext, callback);
      }
    });
  }

  /**
   * The builder's template is cast, so the builder must come from ColumnTitleBuilder.create(); any
   * other builder type throws ClassCastException.
   */
  public static ColumnTitleTemplate build(BaseTemplate.Builder builder) {
    ColumnTitleTemplate template = (ColumnTitleTemplate) builder.template;
    template.init((ColumnTitleBuilder) builder);
    return template;
  }

  /**
   * Each setter writes the wrapped template's private field directly and returns this, so calls
   * can be chained.
   */
  public static class ColumnTitleBuilder extends BaseTemplate.Builder {
    protected ColumnTitleBuilder(ColumnTitleTemplate template) {
      super(template);
    }

    public ColumnTitleTemplate.ColumnTitleBuilder column(Column value) {
      ((ColumnTitleTemplate) this.template).column = value;
      return this;
    }

    public ColumnTitleTemplate.ColumnTitleBuilder firstOrLast(boolean value) {
      ((ColumnTitleTemplate) this.template).firstOrLast = value;
      return this;
    }

    public static ColumnTitleTemplate.ColumnTitleBuilder create() {
      return new ColumnTitleTemplate.ColumnTitleBuilder(new ColumnTitleTemplate());
    }
  }
}
