/*
 * Renders the orphans tbody of an agile board. It writes an optional full-width spacer row, a row
 * that holds only the two-row handle cell, and then a row with one cell per visible column
 * followed by a trailing handle cell. Each column cell is filled by TasksInColumnTemplate for the
 * orphans row. The first cell can also receive a NewTaskTemplate help box. Callers set board,
 * orphansRow, firstColumn and detailLevel on OrphansBuilder, then call build, and render routes
 * through doRenderOrphans. Sub-templates are included into the same TemplateBuilderContext, so
 * their output interleaves in order.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.dto.Column;
import jetbrains.youtrack.agile.sprint.dto.OrphansRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class OrphansTemplate extends BaseTemplate {
  /**
   * Read as soon as rendering starts, so it must be set through the builder first.
   */
  private Board board;
  /**
   * Read once for each visible column, for the empty-row class and for the help box's visibility.
   */
  private OrphansRow orphansRow;
  /**
   * Defaults to true and is set to false during rendering after the first cell. A second render of
   * the same instance therefore shows no help box unless the builder sets the flag again.
   */
  private boolean firstColumn = true;
  /**
   * Passed unchanged to every TasksInColumnTemplate. It is 0 unless the builder sets it.
   */
  private int detailLevel;

  protected OrphansTemplate() {
  }

  protected void init(OrphansBuilder builder) {
    super.init(builder);
  }

  private final void doRenderOrphans(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/OrphansTemplate", "doRenderOrphans"));
    }
    builderContext.appendIndent();
    builderContext.append("<tbody class=\"sb-row sb-orphans ");
    // When the board has swimlanes, an empty string is appended, which leaves the class attribute
    // ending in a space.
    builderContext.append(!(board.hasSwimlanes()) ? "sb-no-swilanes" : "");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The spacer row appears when the board has no swimlanes, or when the sprint's agile has
    // orphansAtTheTop set. Because of the short-circuit, that property is read only when swimlanes
    // exist.
    if (!(board.hasSwimlanes()) || ((Boolean)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(board.getSprint(), "agile"), "orphansAtTheTop", Boolean.class, null))) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"");
      // Spans every entry of getColumns plus one, so 4 columns give colspan 5, while the cells
      // below cover only getVisibleColumns.
      builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(board.getColumns()).count() + 1));
      builderContext.append("\" class=\"sb-orphan-single sb-column-explicit-colspan\"></td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<tr>");
    // The included handle cell spans two rows, so it also covers the column row that follows.
    BaseTemplate.include(OrphansRowHandleTemplate.build(OrphansRowHandleTemplate.OrphansRowHandleBuilder.create()), builderContext);
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Column order and membership come entirely from getVisibleColumns. An empty result leaves
    // only the trailing handle cell in this row.
    for (Column column : board.getVisibleColumns()) {
      builderContext.appendIndent();
      builderContext.append("<td _state=\"");
      // The column name goes into a custom _state attribute and is escaped because it is an
      // attribute value.
      builderContext.append(HtmlStringUtil.html(column.getName()));
      builderContext.append("\" class=\"sb-column ");
      // When the orphans row has no tasks, every cell gets sb-orphan-empty. The limits class
      // depends on each column separately.
      builderContext.append((orphansRow.isEmpty() ? "sb-orphan-empty" : ""));
      builderContext.append(" ");
      builderContext.append((column.areLimitsOverdue() ? "sb-orphan-column-limits-overdue" : ""));
      builderContext.append("\" style=\"width: ");
      // The width is written as the column's number followed by a percent sign, so a width of 25
      // gives "width: 25%".
      builderContext.append(column.getWidth() + "%");
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Only the first visible column gets the help box, and only if the flag was true on entry.
      // Clearing it right after keeps later columns from adding another.
      if (firstColumn) {
        // Visible only if the orphans row is empty and the current user has CREATE_ISSUE in at
        // least one project of the sprint's agile. The && short-circuit skips the permission
        // lookup whenever the row has tasks.
        BaseTemplate.include(NewTaskTemplate.build(NewTaskTemplate.NewTaskBuilder.create().visible(orphansRow.isEmpty() && ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.CREATE_ISSUE, ((AgileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(board.getSprint(), "agile")), CurrentUserResidence.getResident()))), builderContext);
        firstColumn = false;
      }
      // Each cell delegates its task markup to TasksInColumnTemplate, with the same orphans row
      // and detail level and with the current column.
      BaseTemplate.include(TasksInColumnTemplate.build(TasksInColumnTemplate.TasksInColumnBuilder.create().row(orphansRow).column(column).detailLevel(detailLevel)), builderContext);
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // A trailing handle cell after the column cells. Unlike the included one, it has no rowspan
    // and its inner div holds a non-breaking space.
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
    // This decrease and the next one undo the two increases made for the tbody and for the column
    // row, which restores the caller's indent level.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/OrphansTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        OrphansTemplate.this.doRenderOrphans(builderContext, callback);
      }
    });
  }

  public static OrphansTemplate build(BaseTemplate.Builder builder) {
    OrphansTemplate template = (OrphansTemplate)builder.template;
    template.init((OrphansBuilder)builder);
    return template;
  }

  public static class OrphansBuilder extends BaseTemplate.Builder {
    protected OrphansBuilder(OrphansTemplate template) {
      super(template);
    }

    public OrphansBuilder board(Board value) {
      ((OrphansTemplate)template).board = value;
      return this;
    }

    public OrphansBuilder orphansRow(OrphansRow value) {
      ((OrphansTemplate)template).orphansRow = value;
      return this;
    }

    public OrphansBuilder firstColumn(boolean value) {
      ((OrphansTemplate)template).firstColumn = value;
      return this;
    }

    public OrphansBuilder detailLevel(int value) {
      ((OrphansTemplate)template).detailLevel = value;
      return this;
    }

    public static OrphansBuilder create() {
      return new OrphansBuilder(new OrphansTemplate());
    }
  }
}
