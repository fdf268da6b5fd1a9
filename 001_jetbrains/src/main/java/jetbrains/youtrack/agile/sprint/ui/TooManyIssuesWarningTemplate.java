/*
 * Renders a single div warning that a sprint holds more issues than the board handles, with
 * Board.MAX_ISSUES_ON_BOARD filling both placeholders of a localized message. It takes no
 * parameters, so a caller just uses create, build and then render, and the output is the same on
 * every call.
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

public class TooManyIssuesWarningTemplate extends BaseTemplate {

  protected TooManyIssuesWarningTemplate() {
  }

  protected void init(TooManyIssuesWarningBuilder __parent) {
    super.init(__parent);
  }

  private final void doRenderTooManyIssuesWarning(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "builderContext", "jetbrains/youtrack/agile/sprint/ui/TooManyIssuesWarningTemplate", "doRenderTooManyIssuesWarning"));
    }

    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-hidden-issues\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("TooManyIssuesWarning.This_sprint_contains_more_than_{0}_issues_Only_first_{1}_are_processed", builderContext, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
      public void invoke(final TemplateBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        builderContext.append(HtmlStringUtil.html(Board.MAX_ISSUES_ON_BOARD));
        builderContext.append("</span>");
      }
    }, new _FunctionTypes._void_P1_E0<TemplateBuilderContext>() {
      public void invoke(final TemplateBuilderContext builderContext) {
        builderContext.append(HtmlStringUtil.html(Board.MAX_ISSUES_ON_BOARD));
      }
    });
    // The closing tag follows the localized content directly, so the whole warning sits on one
    // output line after its indent.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format(
        "Argument for @NotNull parameter '%s' of %s.%s must not be null",
        "builderContext", "jetbrains/youtrack/agile/sprint/ui/TooManyIssuesWarningTemplate", "render"));
    }

    // BaseTemplate.render receives a wrapper that runs doRenderTooManyIssuesWarning with the
    // original callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable _childRenderingRoot) {
        TooManyIssuesWarningTemplate.this.doRenderTooManyIssuesWarning(builderContext, callback);
      }
    });
  }

  /**
   * The builder must wrap a TooManyIssuesWarningTemplate, or the casts throw ClassCastException.
   */
  public static TooManyIssuesWarningTemplate build(Builder builder) {
    TooManyIssuesWarningTemplate template = (TooManyIssuesWarningTemplate) builder.template;
    template.init((TooManyIssuesWarningBuilder) builder);
    return template;
  }

  public static class TooManyIssuesWarningBuilder extends BaseTemplate.Builder {

    protected TooManyIssuesWarningBuilder(TooManyIssuesWarningTemplate templateInstance) {
      super(templateInstance);
    }

    /**
     * Each call pairs a new template with a new builder.
     */
    public static TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder create() {
      return new TooManyIssuesWarningBuilder(new TooManyIssuesWarningTemplate());
    }
  }
}
