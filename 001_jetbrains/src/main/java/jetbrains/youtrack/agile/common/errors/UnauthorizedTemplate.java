/*
 * Renders the body of the unauthorized page inside ErrorLayoutTemplate. The body holds a localized
 * heading asking the user to authorize, the shared relogin paragraph, and a Back button. Unlike
 * the not-found page, the heading does not depend on the current user, and init also sets a css
 * value on the builder.
 */
package jetbrains.youtrack.agile.common.errors;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class UnauthorizedTemplate extends ErrorLayoutTemplate {
  protected UnauthorizedTemplate() {
  }

  protected void init(UnauthorizedTemplate.UnauthorizedBuilder builder) {
    // css is chained onto the result of title, and both values are set before
    // ErrorLayoutTemplate.init runs.
    builder.title(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Unauthorized.Unauthorized", new Object[0])).css("sb-error-exception");
    super.init(builder);
  }

  private final void doRenderUnauthorized(@NotNull final TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // A null context is rejected with IllegalArgumentException before anything is written.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/UnauthorizedTemplate", "doRenderUnauthorized"));
    }
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    // localizedMsg returns plain text, so the heading is passed through HtmlStringUtil.html here
    // instead of being written by the localizer.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_should_authorize_before_accessing_this_page", new Object[0])));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    // Builds a fresh relogin template with default labels on every render and includes it into the
    // same context.
    BaseTemplate.include(ReloginMessageTemplate.build(ReloginMessageTemplate.ReloginMessageBuilder.create()), builderContext);
    builderContext.appendIndent();
    builderContext.append("<button ");
    builderContext.append("class=\"sb-btn-default\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/UnauthorizedTemplate", "render"));
    }
    // The wrapper ignores the IRenderable it receives and forwards render's callback to
    // doRenderUnauthorized.
    super.render(builderContext, (new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        UnauthorizedTemplate.this.doRenderUnauthorized(builderContext, callback);
      }
    }));
  }

  /**
   * Requires a builder from UnauthorizedBuilder.create(); any other builder fails the casts with
   * ClassCastException.
   */
  public static UnauthorizedTemplate build(BaseTemplate.Builder builder) {
    UnauthorizedTemplate newtemplate = ((UnauthorizedTemplate)builder.template);
    newtemplate.init(((UnauthorizedTemplate.UnauthorizedBuilder)builder));
    return newtemplate;
  }

  public static class UnauthorizedBuilder extends ErrorLayoutTemplate.ErrorLayoutBuilder {
    protected UnauthorizedBuilder(UnauthorizedTemplate template) {
      super(template);
    }

    /**
     * Creates a fresh template and its builder, to be passed to build().
     */
    public static UnauthorizedTemplate.UnauthorizedBuilder create() {
      return new UnauthorizedTemplate.UnauthorizedBuilder(new UnauthorizedTemplate());
    }
  }
}
