/*
 * Renders a full-width table body that tells the user how many of the board's swimlanes are
 * hidden. The board is set through HiddenSwimlanesRowBuilder.board before build, and rendering
 * reads its sprint's agile, its column count and its hidden-swimlane count. One check, whether the
 * agile settings can be updated, decides two things: whether the cell gets an onclick that opens
 * the settings, and which localized message is written. The editable variant adds a settings-link
 * placeholder, while the other shows only the count. Messages come from the "localizer" bean, and
 * their placeholders are filled by closures that write markup straight into the context.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.dto.Board;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class HiddenSwimlanesRowTemplate extends BaseTemplate {
  /**
   * Read without any null check during rendering, so it must be set before render is called.
   */
  private Board board;

  protected HiddenSwimlanesRowTemplate() {
  }

  protected void init(HiddenSwimlanesRowTemplate.HiddenSwimlanesRowBuilder builder) {
    super.init(builder);
  }

  private final void doRenderHiddenSwimlanesRow(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/HiddenSwimlanesRowTemplate", "doRenderHiddenSwimlanesRow"));
    }
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    // The agile is reached through the sprint's to-one "agile" association and resolved to its
    // AgileImpl persistent class. The same check is repeated at the message choice below, and both
    // must agree so the clickable cell and the wording with the settings link appear together.
    if (((AgileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"),"Agile")).canUpdateAgileSettings(AssociationSemantics.getToOne(board.getSprint(), "agile"))) {
      builderContext.append(" onclick=\"sprintCommonController.trigAgileSettings();\"");
    }
    builderContext.append(" colspan=\"");
    // The cell spans every board column plus two more. For example, 4 columns give colspan="6".
    // The number is HTML-escaped like any other inserted value.
    builderContext.append(HtmlStringUtil.html(MapSequence.fromMap(board.getColumns()).count() + 2));
    builderContext.append("\" class=\"sb-more-swimlines sb-column-explicit-colspan\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With edit rights, three arguments follow the key's three placeholders in order: the plain
    // hidden count, a closure that writes the count in bold, and a closure that writes the
    // settings link.
    if (((AgileImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(board.getSprint(), "agile"),"Agile")).canUpdateAgileSettings(AssociationSemantics.getToOne(board.getSprint(), "agile"))) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HiddenSwimlanesRow.{count_for_plurality}_There_are_{amount}_hidden_swimlanes._To_show_them_modify_max_swimlanes_parameter_in_{settings}", builderContext, new Object[]{
        board.getHiddenSwimlanesSize(), new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          // The closure receives the context to write into, so its markup lands exactly where the
          // localizer places this placeholder in the translated sentence.
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(board.getHiddenSwimlanesSize()));
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          public void invoke(TemplateBuilderContext builderContext) {
            // The href does nothing by itself, so a click on this link bubbles up to the td's
            // onclick set above. That works only because this branch and that onclick share the
            // same condition.
            builderContext.append("<a href=\"javascript:void(0)\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HiddenSwimlanesRow.settings", builderContext, new Object[]{
            });
            builderContext.append("</a>");
          }
        }
      });
    } else {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("HiddenSwimlanesRow.{count_for_plural}_There_are_{amount}_hidden_swimlanes", builderContext, new Object[]{
        board.getHiddenSwimlanesSize(), new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(board.getHiddenSwimlanesSize()));
            builderContext.append("</span>");
          }
        }
      });
    }
    // The three decreaseIndent calls undo the three increaseIndent calls for tbody, tr and td, in
    // reverse order, so the closing tags line up with their openers.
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
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
  }

  /**
   * As in the other templates, the body runs inside BaseTemplate.render, and the caller's callback
   * is forwarded to it unchanged.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/HiddenSwimlanesRowTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        HiddenSwimlanesRowTemplate.this.doRenderHiddenSwimlanesRow(builderContext, callback);
      }
    });
  }

  /**
   * The casts require a builder made by HiddenSwimlanesRowBuilder.create(); any other builder type
   * throws ClassCastException.
   */
  public static HiddenSwimlanesRowTemplate build(BaseTemplate.Builder builder) {
    HiddenSwimlanesRowTemplate template = ((HiddenSwimlanesRowTemplate)builder.template);
    template.init(((HiddenSwimlanesRowTemplate.HiddenSwimlanesRowBuilder)builder));
    return template;
  }

  public static class HiddenSwimlanesRowBuilder extends BaseTemplate.Builder {
    protected HiddenSwimlanesRowBuilder(HiddenSwimlanesRowTemplate template) {
      super(template);
    }

    /**
     * Stores the board on the wrapped template and returns the builder for chaining.
     */
    public HiddenSwimlanesRowTemplate.HiddenSwimlanesRowBuilder board(Board value) {
      ((HiddenSwimlanesRowTemplate)this.template).board = value;
      return this;
    }

    public static HiddenSwimlanesRowTemplate.HiddenSwimlanesRowBuilder create() {
      return new HiddenSwimlanesRowTemplate.HiddenSwimlanesRowBuilder(new HiddenSwimlanesRowTemplate());
    }
  }
}
