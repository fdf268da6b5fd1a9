/*
 * Renders one swimlane of an agile board as an HTML tbody. The tbody holds a title block from
 * SwimlaneTitleTemplate, then a content row with one cell per visible column, each filled by
 * TasksInColumnTemplate, plus a trailing handle cell, and then a divider row. A caller gets a
 * SwimlaneBuilder from create(), sets the row and detail level through its setters, which write
 * straight into the template's fields, and passes it to build(). render then hands the body writer
 * to the base template as a callback. The swimlane must be set before rendering, because the body
 * reads it without any check.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.sprint.dto.Column;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SwimlaneTemplate extends BaseTemplate {
  /**
   * The row to render. It stays null until the builder's swimlane setter runs, and if it is still
   * null the first read in the body throws NullPointerException.
   */
  private SwimlaneRow swimlane;
  /**
   * Passed unchanged to every column's TasksInColumnTemplate. It is 0 when the builder never sets
   * it.
   */
  private int detailLevel;
  protected SwimlaneTemplate() {
    super();
  }
  protected void init(SwimlaneBuilder builder) {
    super.init(builder);
  }
  private final void doRenderSwimlane(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTemplate", "doRenderSwimlane"));
    }
    builderContext.appendIndent();
    builderContext.append("<tbody class=\"sb-row sb-swimline\" id=\"");
    builderContext.append(HtmlStringUtil.html(swimlane.getEntity().getId().toString()));
    builderContext.append("\"");
    // Rows that cannot be moved to the backlog get a data-attribute-based flag; movable rows get
    // no such attribute.
    if (!(swimlane.canBeMovedToBacklog())) {
      builderContext.append(" data-attribute-based=\"true\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent below is matched by a decreaseIndent before its closing tag. This nests
    // the included templates one level deeper, and the context leaves this method at the indent it
    // entered with.
    builderContext.increaseIndent();
    // The title block goes inside the tbody before the content row, at the raised indent.
    BaseTemplate.include(SwimlaneTitleTemplate.build(SwimlaneTitleTemplate.SwimlaneTitleBuilder.create().swimlane(swimlane)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<tr _feature=\"");
    builderContext.append(HtmlStringUtil.html(swimlane.getEntity().getId().toString()));
    builderContext.append("\" _feature_presentation=\"");
    builderContext.append(HtmlStringUtil.html(swimlane.getPresentation()));
    builderContext.append("\" class=\"sb-swimline-content ");
    // A hidden swimlane is marked twice, by the sb-row_hidden class and by an inline display:
    // none, so the content row starts collapsed. Otherwise the class slot is left empty.
    builderContext.append((swimlane.getHidden() ? "sb-row_hidden" : ""));
    builderContext.append("\"");
    if (swimlane.getHidden()) {
      builderContext.append(" style=\"display: none\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Only the board's visible columns get cells here, so three visible columns give three td
    // elements. Each cell is sized by its own width as a percentage: a width of 25 gives style
    // width: 25%.
    Iterable<Column> visibleColumns = swimlane.getBoard().getVisibleColumns();
    for (Column column : visibleColumns) {
      builderContext.appendIndent();
      builderContext.append("<td _state=\"");
      builderContext.append(HtmlStringUtil.html(column.getName()));
      builderContext.append("\" class=\"sb-column ");
      // Columns whose limits are overdue get an extra class; otherwise the class list ends with a
      // trailing space.
      builderContext.append((column.areLimitsOverdue() ? "sb-swimlane-column-limits-overdue" : ""));
      builderContext.append("\" style=\"width: ");
      builderContext.append(column.getWidth() + "%");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Each cell delegates its contents to TasksInColumnTemplate, passing the same row, that
      // column and this template's detailLevel.
      BaseTemplate.include(TasksInColumnTemplate.build(TasksInColumnTemplate.TasksInColumnBuilder.create().row(swimlane).column(column).detailLevel(detailLevel)), builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // One extra handle cell follows the column cells, so the content row has one more td than
    // there are visible columns.
    builderContext.append("<td class=\"sb-row-handle\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-row-handle-in\">&nbsp;</div>");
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
    // A separate divider row follows the content row inside the same tbody.
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"sb-row-divider\"></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td colspan=\"");
    // The colspan is the entry count of the board's full column map, not of the visible list, plus
    // one; a board with 4 columns gives colspan 5.
    builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(swimlane.getBoard().getColumns()).count() + 1));
    builderContext.append("\" class=\"sb-row-divider sb-column-explicit-colspan\"></td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTemplate", "render"));
    }
    // The body is passed to the base render as an anonymous IRenderable, which calls
    // doRenderSwimlane with the caller's callback as inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        SwimlaneTemplate.this.doRenderSwimlane(builderContext, callback);
      }
    });
  }
  /**
   * Fluent builder whose setters write directly into the template instance it wraps. Values set
   * after build therefore still change that same template.
   */
  public static class SwimlaneBuilder extends BaseTemplate.Builder {
    protected SwimlaneBuilder(SwimlaneTemplate template) {
      super(template);
    }
    public SwimlaneTemplate.SwimlaneBuilder swimlane(SwimlaneRow value) {
      ((SwimlaneTemplate)template).swimlane = value;
      return this;
    }
    public SwimlaneTemplate.SwimlaneBuilder detailLevel(int value) {
      ((SwimlaneTemplate)template).detailLevel = value;
      return this;
    }
    public static SwimlaneTemplate.SwimlaneBuilder create() {
      return new SwimlaneTemplate.SwimlaneBuilder(new SwimlaneTemplate());
    }
  }
  /**
   * Both casts are unchecked: the builder must be a SwimlaneBuilder holding a SwimlaneTemplate, or
   * ClassCastException is thrown. init only forwards to the base init.
   */
  public static SwimlaneTemplate build(Builder builder) {
    SwimlaneTemplate template = ((SwimlaneTemplate)builder.template);
    template.init(((SwimlaneBuilder)builder));
    return template;
  }
}
