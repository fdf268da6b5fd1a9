/*
 * Renders one swimlane's header as an HTML table row on a sprint board. A caller builds it with
 * SwimlaneTitleBuilder.create(), sets the row with swimlane(...), passes the builder to build, and
 * then calls render, which hands BaseTemplate a renderable that runs doRenderSwimlaneTitle. The
 * row holds a drag handle, then one cell spanning the board's columns plus one, containing an
 * optional issue count, the title menu, the swimlane's own title template and an optional
 * estimate. Each opening tag is followed by increaseIndent and each closing tag is preceded by
 * decreaseIndent, so these calls must stay paired when markup is added or removed.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneRow;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SwimlaneTitleTemplate extends BaseTemplate {
  /**
   * Set only through SwimlaneTitleBuilder.swimlane; rendering dereferences it with no null check,
   * so it must be set before render is called.
   */
  private SwimlaneRow swimlane;

  protected SwimlaneTitleTemplate() {
  }

  protected void init(SwimlaneTitleTemplate.SwimlaneTitleBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the row in document order. The opening and closing tags are split across the method, so
   * any change to the nesting must keep the close sequence at the end in reverse order.
   */
  private final void doRenderSwimlaneTitle(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTitleTemplate", "doRenderSwimlaneTitle"));
    }
    builderContext.appendIndent();
    builderContext.append("<tr class=\"");
    // Only a hidden swimlane gets the collapsed class; an expanded one leaves the attribute value
    // empty.
    builderContext.append(swimlane.getHidden() ? "sb-swimline_collapsed" : "");
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The handle is made draggable only when the sprint's persistent class grants UPDATE on this
    // swimlane's entity within that sprint.
    include(RowHandleTemplate.build(RowHandleTemplate.RowHandleBuilder.create().draggable(((SprintImpl)DnqUtils.getPersistentClassInstance(swimlane.getSprint(), "Sprint")).isSwimlaneAccessible(this.swimlane.getEntity(), Operation.UPDATE, this.swimlane.getSprint()))), builderContext);
    builderContext.appendIndent();
    builderContext.append("<td colspan=\"");
    // The span is the number of board columns plus one, so a board with 4 columns gives
    // colspan="5".
    builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(swimlane.getBoard().getColumns()).count() + 1));
    builderContext.append("\" class=\"sb-swimline-title sb-column-explicit-colspan\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // A swimlane with zero tasks writes no count element at all, not an element showing 0.
    if (this.swimlane.getTasksCount() > 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-swimlane-tasks-amount ");
      // This is the reverse of the row class: the _hidden modifier is added when the swimlane is
      // expanded and left off when it is collapsed.
      builderContext.append(swimlane.getHidden()?"":"sb-swimlane-tasks-amount_hidden");
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("SwimlaneTitle.{0}_issues", builderContext, new Object[]{swimlane.getTasksCount()});
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // The menu is written inside the title cell, before the title container.
    include(SwimlaneTitleMenuTemplate.build(SwimlaneTitleMenuTemplate.SwimlaneTitleMenuBuilder.create().swimlane(swimlane)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-swimline-title-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-swimline-title-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-swimlane-collapse ");
    // The expand class is added to the collapse anchor only while the swimlane is hidden.
    builderContext.append(swimlane.getHidden() ? "sb-swimlane-expand" : "");
    builderContext.append("\"></a>");
    builderContext.appendNewLine();
    // The title content comes from the template that the swimlane row supplies, placed right after
    // the collapse anchor.
    include(this.swimlane.getTemplate(), builderContext);
    // Nothing about estimation is written unless the board allows reading estimation.
    if (this.swimlane.getBoard().getCanReadEstimation()) {
      // Only boards that allow creating swimlanes wrap the sum in a div. Otherwise the sum is
      // appended bare, with no indent or newline.
      if (this.swimlane.getBoard().canCreateSwimlane()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-task-estimate\"");
        // The tooltip appears only when both values are present and differ. For example, own 3 and
        // subtasks sum 5 give a title with 5 as estimation0 and 3 as estimation1. Each value is
        // escaped, and the localized message is then escaped again as a whole.
        if (swimlane.getOwnEstimationValue() != null && swimlane.getSubtasksEstimationSum() != null && !(swimlane.getOwnEstimationValue().equals(this.swimlane.getSubtasksEstimationSum()))) {
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SwimlaneTitle.{estimation0}_for_current_sprint_total_is_{estimation1}", new Object[]{HtmlStringUtil.html(swimlane.getBoard().getPlainEstimationValuePresentation(swimlane.getSubtasksEstimationSum())), HtmlStringUtil.html(swimlane.getBoard().getPlainEstimationValuePresentation(swimlane.getOwnEstimationValue()))})));
          builderContext.append("\"");
        }
        builderContext.append(">");
        builderContext.append(this.swimlane.getEstimationFieldSumPresentation());
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.append(this.swimlane.getEstimationFieldSumPresentation());
      }
    }
    // The closes run in reverse order of opening: content div, container div, cell, then row.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // Ends with an indented empty line after the row.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();

  }

  /**
   * Wraps the body in an IRenderable so that BaseTemplate decides when it runs. The caller's
   * callback reaches the body as the inheritor argument.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/SwimlaneTitleTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderSwimlaneTitle(builderContext, callback);
      }
    });
  }

  /**
   * The builder's template is cast to this class, so passing a builder created for another
   * template type throws ClassCastException.
   */
  public static SwimlaneTitleTemplate build(BaseTemplate.Builder builder) {
    SwimlaneTitleTemplate template = (SwimlaneTitleTemplate)builder.template;
    template.init((SwimlaneTitleTemplate.SwimlaneTitleBuilder)builder);
    return template;
  }

  /**
   * Each builder owns one fresh template instance, and setters write straight into it and return
   * the builder for chaining.
   */
  public static class SwimlaneTitleBuilder extends BaseTemplate.Builder {
    protected SwimlaneTitleBuilder(SwimlaneTitleTemplate template) {
      super(template);
    }

    public SwimlaneTitleTemplate.SwimlaneTitleBuilder swimlane(SwimlaneRow value) {
      ((SwimlaneTitleTemplate)this.template).swimlane = value;
      return this;
    }

    public static SwimlaneTitleTemplate.SwimlaneTitleBuilder create() {
      return new SwimlaneTitleTemplate.SwimlaneTitleBuilder(new SwimlaneTitleTemplate());
    }
  }
}
