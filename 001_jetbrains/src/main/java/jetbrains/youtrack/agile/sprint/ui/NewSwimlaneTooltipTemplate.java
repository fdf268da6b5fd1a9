/*
 * Renders a table body that suggests creating a new swimlane: a bold localized message, a create
 * link whose tooltip shows the keyboard shortcut, and a link to hide the suggestion. A caller gets
 * a builder from NewSwimlaneTooltipBuilder.create(), sets the board, and passes the builder to
 * build(), which runs init and returns the template instance that the builder created. render
 * gives the base class an anonymous IRenderable that calls doRenderNewSwimlaneTooltip, so the
 * markup is written into the caller's TemplateBuilderContext. Nothing at all is emitted unless the
 * board's state calls for the suggestion.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.sprint.dto.Board;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class NewSwimlaneTooltipTemplate extends BaseTemplate {
  /**
   * Set only through the builder and read at the start of rendering, so board(...) must be called
   * before render.
   */
  private Board board;

  protected NewSwimlaneTooltipTemplate() {
  }

  protected void init(NewSwimlaneTooltipBuilder builder) {
    super.init(builder);
  }

  private final void doRenderNewSwimlaneTooltip(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // The explicit check backs the @NotNull annotation at runtime: a null context fails at once
    // with an IllegalArgumentException that names the parameter and the method.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/NewSwimlaneTooltipTemplate", "doRenderNewSwimlaneTooltip"));
    }
    // All three conditions must hold: no swimlanes yet, the board allows creating one, and the
    // message has not been hidden. Otherwise no tbody is written, not even an empty one.
    if (!(board.hasSwimlanes()) && board.canCreateSwimlane() && !(board.hideCreateNewSwimlaneMessage())) {
      builderContext.appendIndent();
      builderContext.append("<tbody id=\"createNewSwimlane\">");
      builderContext.appendNewLine();
      // Each increaseIndent here is matched by a decreaseIndent before the closing tags, so the
      // context's indent level is the same after this block as before it. An unmatched call would
      // shift every later line of the page.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"");
      // The cell spans every entry of getColumns plus two, so a board with 4 columns gives colspan
      // 6.
      builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(board.getColumns()).count() + 2));
      builderContext.append("\" class=\"sb-swimline-create sb-column-explicit-colspan\"><span class=\"bold\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NewSwimlaneTooltip.This_could_be_a_new_swimlane", builderContext, new Object[0]);
      builderContext.append("</span>&nbsp;<a href=\"javascript:void(0)\" class=\"sb-create-new-swimlane sb-link-underline\" title=\"");
      // The shortcut's presentation text goes inside a title attribute value, so it is
      // HTML-escaped first.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NewSwimlane").getPresentation()));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NewSwimlaneTooltip.Create_new_swimlane", builderContext, new Object[0]);
      builderContext.append("</a>&nbsp;<span>");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NewSwimlaneTooltip.or", builderContext, new Object[0]);
      builderContext.append("</span>&nbsp;<a id=\"hideCreateNewSwimlane\" href=\"javascript:void(0)\" class=\"sb-link-underline sb-swimline-create-suggest\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("NewSwimlaneTooltip.hide_this_suggestion", builderContext, new Object[0]);
      builderContext.append("</a></td>");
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
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/NewSwimlaneTooltipTemplate", "render"));
    }
    // The caller's callback is forwarded as the inheritor argument. The IRenderable that the base
    // class passes back is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        NewSwimlaneTooltipTemplate.this.doRenderNewSwimlaneTooltip(builderContext, callback);
      }
    });
  }

  /**
   * Casts both the builder's template and the builder itself, so a builder made for another
   * template type fails with ClassCastException. It returns the same instance the builder holds.
   */
  public static NewSwimlaneTooltipTemplate build(BaseTemplate.Builder builder) {
    NewSwimlaneTooltipTemplate template = (NewSwimlaneTooltipTemplate)builder.template;
    template.init((NewSwimlaneTooltipBuilder)builder);
    return template;
  }

  public static class NewSwimlaneTooltipBuilder extends BaseTemplate.Builder {
    protected NewSwimlaneTooltipBuilder(NewSwimlaneTooltipTemplate template) {
      super(template);
    }

    /**
     * Writes straight into the template's field and returns the builder so calls can be chained.
     */
    public NewSwimlaneTooltipBuilder board(Board value) {
      ((NewSwimlaneTooltipTemplate)template).board = value;
      return this;
    }

    public static NewSwimlaneTooltipBuilder create() {
      // Each call creates a fresh template, so each builder owns exactly one template instance.
      return new NewSwimlaneTooltipBuilder(new NewSwimlaneTooltipTemplate());
    }
  }
}
