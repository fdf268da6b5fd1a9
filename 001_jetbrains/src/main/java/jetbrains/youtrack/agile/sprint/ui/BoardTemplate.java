/*
 * Renders the whole sprint board as HTML. With no columns it shows a localized notice, plus a link
 * to the agile settings when the sprint's agile may be updated. Otherwise it writes a header table
 * of visible column titles framed by two short edge cells coloured after the first and last
 * visible column, then a body table with the orphans row at the top or bottom according to the
 * agile's orphansAtTheTop flag, either a drop area for a first swimlane or the restricted
 * swimlanes with an optional hidden-swimlanes row, and lastly a script that pops up errorMessage
 * when one was given. Nested templates are included into the same TemplateBuilderContext.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.dto.Column;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class BoardTemplate extends BaseTemplate {
  /**
   * Set by the builder before build; every branch of doRenderBoard reads it, so it must be
   * non-null when rendering.
   */
  private Board board;
  /**
   * Optional; null or empty means no error popup script is written.
   */
  private String errorMessage;
  protected BoardTemplate() {
  }
  protected void init(BoardBuilder builder) {
    super.init(builder);
  }
  private final void doRenderBoard(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/BoardTemplate", "doRenderBoard"));
    }
    // Emptiness is judged on the full column map, not on the visible columns.
    if (MapSequence.fromMap(board.getColumns()).isEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<div id=\"board\" class=\"sb-board sb-board-no-columns\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        localizer.localizedMsgForStatelessTemplateContent("Board.Board_contains_no_columns", builderContext,  new Object[]{});
      }
      // The settings link appears only when the agile linked to the sprint allows its settings to
      // be updated; the same agile entity is passed both to get the persistent instance and as the
      // argument.
      if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"), "Agile")).canUpdateAgileSettings(AssociationSemantics.getToOne(board.getSprint(), "agile"))) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" onclick=\"sprintCommonController.loadAgileSettings();\">");
        {
          Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
          localizer.localizedMsgForStatelessTemplateContent("Board.Click_to_change_settings", builderContext,  new Object[]{});
        }
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      // The non-empty branch reads the first and last visible column below, so it expects at least
      // one visible column.
      builderContext.append("<div id=\"board\" class=\"sb-board\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb\" id=\"boardTitle\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<table class=\"sb-board_scrollable\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr class=\"sb-column-titles\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th class=\"sb-column-title-short\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-column-title-thrust\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-column-title-divider ");
      // The left edge divider takes the css class "sb-" followed by the first visible column's
      // colour from its column settings.
      builderContext.append("sb-" + ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(Sequence.fromIterable(board.getVisibleColumns()).first().getColumnSettings(), "AgileColumn")).getMyColor(Sequence.fromIterable(board.getVisibleColumns()).first().getColumnSettings()));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      // Each visible column gets its title through ColumnTitleTemplate, in board order.
      for (Column column : board.getVisibleColumns()) {
        builderContext.appendIndent();
        // firstOrLast is true only when more than one column is visible and this column is the
        // first or last one. With A, B, C visible, A and C get true and B false; with A alone,
        // skip(1) is empty, so A gets false.
        include(ColumnTitleTemplate.build(ColumnTitleTemplate.ColumnTitleBuilder.create()
            .column(column)
            .firstOrLast((Sequence.fromIterable(board.getVisibleColumns()).skip(1).isNotEmpty() && ((Sequence.fromIterable(board.getVisibleColumns()).first() == column || Sequence.fromIterable(board.getVisibleColumns()).last() == column)))))
        ,builderContext);
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<th class=\"sb-column-title-short\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-column-title-thrust\"></div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-column-title-divider ");
      // The right edge divider mirrors the left one, using the last visible column's colour.
      builderContext.append("sb-" + ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(Sequence.fromIterable(board.getVisibleColumns()).last().getColumnSettings(), "AgileColumn")).getMyColor(Sequence.fromIterable(board.getVisibleColumns()).last().getColumnSettings()));
      builderContext.append("\"></div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table class=\"sb sb-board_scrollable\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The orphans row is rendered before the swimlanes when the agile's orphansAtTheTop flag is
      // true; the check after the swimlanes reads the same flag negated, so the row appears at
      // exactly one of the two places.
      if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(board.getSprint(), "agile"), "orphansAtTheTop", Boolean.class, null)) {
        include(OrphansTemplate.build(OrphansTemplate.OrphansBuilder.create()
            .board(board)
            .orphansRow(board.getOrphans())
            .detailLevel(board.getDetailLevel()))
        ,builderContext);
      }
      // With no swimlanes, a tooltip and a drop area row are written instead of swimlane rows.
      if (!(board.hasSwimlanes())) {
        include(NewSwimlaneTooltipTemplate.build(NewSwimlaneTooltipTemplate.NewSwimlaneTooltipBuilder.create()
            .board(board))
        ,builderContext);
        builderContext.appendIndent();
        builderContext.append("<tbody id=\"sb-new-swimlane-droparea\" class=\"sb-new-swimline-droparea\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr class=\"sb-el-droparea\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td class=\"sb-column-explicit-colspan\" colspan=\"");
        // The cell spans the count of all board columns plus 2, matching the two short edge cells
        // in the header; a board with 4 columns gives colspan 6.
        builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(board.getColumns()).count() + 2));
        builderContext.append("\">");
        Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
        localizer.localizedMsgForStatelessTemplateContent("Board.Drop_feature_here", builderContext,  new Object[]{});
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tbody>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<!--TODO: fix in webr-->");
        builderContext.appendNewLine();
        // Only the restricted swimlanes are rendered here, each with the board's detail level.
        for (SwimlaneRow swimlane : ListSequence.<SwimlaneRow>fromListWithValues(new ArrayList<SwimlaneRow>(), board.getRestrictedSwimlanes())) {
          builderContext.appendIndent();
          include(SwimlaneTemplate.build(SwimlaneTemplate.SwimlaneBuilder.create()
              .swimlane(swimlane)
              .detailLevel(board.getDetailLevel()))
          ,builderContext);
          builderContext.appendNewLine();
        }

        // The hidden-swimlanes row is added only when at least one swimlane is hidden.
        if (board.getHiddenSwimlanesSize() > 0) {
          include(HiddenSwimlanesRowTemplate.build(HiddenSwimlanesRowTemplate.HiddenSwimlanesRowBuilder.create()
              .board(board))
          ,builderContext);
        }
      }
      // Bottom placement of the orphans row, the counterpart of the check before the swimlanes.
      if (!((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(board.getSprint(), "agile"), "orphansAtTheTop", Boolean.class, null))) {
        include(OrphansTemplate.build(OrphansTemplate.OrphansBuilder.create()
            .board(board)
            .orphansRow(board.getOrphans())
            .detailLevel(board.getDetailLevel()))
        ,builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Written after the board markup closes, so the popup script runs against a page that
      // already holds the board.
      if (isNotEmpty(errorMessage)) {
        builderContext.appendIndent();
        builderContext.append("<script type=\"text/javascript\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The popup is shown from a jQuery ready handler and then deferred by a further 10 ms
        // timeout.
        builderContext.append("$(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("window.setTimeout(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
        // The message is escaped as a JavaScript string literal, since it is placed between the
        // double quotes of the generated call.
        builderContext.append(JsStringUtil.stringLiteral(errorMessage));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}, 10);");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</script>");
        builderContext.appendNewLine();
      }
    }
  }
  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/BoardTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        BoardTemplate.this.doRenderBoard(builderContext, callback);
      }
    });
  }
  /**
   * The builder must come from BoardBuilder.create(), since its template is cast to BoardTemplate
   * and the builder to BoardBuilder.
   */
  public static BoardTemplate build(Builder builder) {
    BoardTemplate template = (BoardTemplate) builder.template;
    template.init((BoardBuilder) builder);
    return template;
  }
  /**
   * Returns false for both null and "", so either value suppresses the error script.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
  public static class BoardBuilder extends BaseTemplate.Builder {
    protected BoardBuilder(BoardTemplate template) {
      super(template);
    }
    public BoardBuilder board(Board value) {
      ((BoardTemplate) template).board = value;
      return this;
    }
    /**
     * Optional setter; leaving it unset keeps errorMessage null, which renders no popup.
     */
    public BoardBuilder errorMessage(String value) {
      ((BoardTemplate) template).errorMessage = value;
      return this;
    }
    public static BoardBuilder create() {
      return new BoardBuilder(new BoardTemplate());
    }
  }
}
