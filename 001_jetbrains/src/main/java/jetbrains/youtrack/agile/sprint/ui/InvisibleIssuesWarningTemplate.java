/*
 * Renders a dismissible warning div about issues that the board does not show. It reads three
 * values from the board set through the builder. getTooManyIssues picks which message is written,
 * getInvisibleIssuesUrl supplies the link target, and getInvisibleTasks feeds the other wording.
 * Either branch writes one localized message whose placeholder closure writes an anchor to that
 * URL. A shared closing sentence is then appended inside the same div. The close link has the
 * fixed id hideInvisibleIssuesWarning and a localized, HTML-escaped title.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.sprint.dto.Board;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class InvisibleIssuesWarningTemplate extends BaseTemplate {
  /**
   * Dereferenced without a check in every branch, so it must be set before rendering.
   */
  private Board board;

  protected InvisibleIssuesWarningTemplate() {
  }

  protected void init(InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder builder) {
    super.init(builder);
  }

  private final void doRenderInvisibleIssuesWarning(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/InvisibleIssuesWarningTemplate", "doRenderInvisibleIssuesWarning"));
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-hidden-issues\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The id is a constant, so it is the same on every render of this template.
    builderContext.append("<a class=\"info-msg-close\" id=\"hideInvisibleIssuesWarning\" title=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("InvisibleIssuesWarning.I_don_t_want_to_see_this_warning_anymore", new Object[]{
    })));
    // &times; is written as a literal HTML entity, and only the localized title before it is
    // escaped.
    builderContext.append("\">&times;</a>");
    builderContext.appendNewLine();
    // When true, the message gets one argument: a closure writing a link whose text is the fixed
    // "issues" message, with no count passed anywhere.
    if (board.getTooManyIssues()) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("InvisibleIssuesWarning.There_are_{0}_not_shown_on_the_board_because_they_don_t_have_matching_states_in_any_column", builderContext, new Object[]{
        new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            // The URL is HTML-escaped because it is placed inside the href attribute.
            builderContext.append(HtmlStringUtil.html(board.getInvisibleIssuesUrl()));
            builderContext.append("\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("InvisibleIssuesWarning.issues", builderContext, new Object[]{
            });
            builderContext.append("</a>");
          }
        }
      });
    } else {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("InvisibleIssuesWarning.{0}_with_its_subtasks_is_not_shown_on_the_board_because_it_doesn_t_have_matching_states_in_any_column", builderContext, new Object[]{
        board.getInvisibleTasks(), new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
          public void invoke(TemplateBuilderContext builderContext) {
            builderContext.append("<a href=\"");
            builderContext.append(HtmlStringUtil.html(board.getInvisibleIssuesUrl()));
            builderContext.append("\">");
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("InvisibleIssuesWarning._issues", builderContext, new Object[]{
              board.getInvisibleTasks()
            });
            builderContext.append("</a>");
          }
        }
      });
    }
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("InvisibleIssuesWarning._To_see_these_issues_change_their_states_to_those_shown_on_the_board", builderContext, new Object[]{
    });
    // This single decreaseIndent matches the one increaseIndent made after the opening div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Runs doRenderInvisibleIssuesWarning through BaseTemplate.render, and passes the outer callback
   * along.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/sprint/ui/InvisibleIssuesWarningTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        InvisibleIssuesWarningTemplate.this.doRenderInvisibleIssuesWarning(builderContext, callback);
      }
    });
  }

  public static InvisibleIssuesWarningTemplate build(BaseTemplate.Builder builder) {
    InvisibleIssuesWarningTemplate template = ((InvisibleIssuesWarningTemplate)builder.template);
    template.init(((InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder)builder));
    return template;
  }

  public static class InvisibleIssuesWarningBuilder extends BaseTemplate.Builder {
    protected InvisibleIssuesWarningBuilder(InvisibleIssuesWarningTemplate template) {
      super(template);
    }

    /**
     * Stores the board on the wrapped template and returns the builder so calls can be chained.
     */
    public InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder board(Board value) {
      ((InvisibleIssuesWarningTemplate)this.template).board = value;
      return this;
    }

    public static InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder create() {
      return new InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder(new InvisibleIssuesWarningTemplate());
    }
  }
}
