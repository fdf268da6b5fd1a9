/*
 * Error page that AgileLayoutTemplate sets as its redirect when the browser is Chrome Frame, built
 * on ErrorLayoutTemplate. Init sets a localized "unsupported environment" title on the builder and
 * then runs the base init. Render passes the base error layout a callback that writes a heading
 * with a localized "not supported in Chrome Frame" message and a Back button. The button returns
 * the user to the previous page through browser history.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.errors.ErrorLayoutTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ChromeFrameErrorTemplate extends ErrorLayoutTemplate {
  protected ChromeFrameErrorTemplate() {
  }

  protected void init(ChromeFrameErrorBuilder builder) {
    // The title must be on the builder before super.init, so that the error layout can take it
    // from there.
    builder.title(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChromeFrameError._|_unsupported_environment"));
    super.init(builder);
  }

  private void doRenderChromeFrameError(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/ChromeFrameErrorTemplate", "doRenderChromeFrameError"));
    }
    builderContext.appendIndent();
    builderContext.append("<h1 class=\"errorPage-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ChromeFrameError.Agile_Board_is_not_supported_in_Chrome_Frame", builderContext);
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // href="#" keeps the anchor a link. The onclick handler does the actual navigation, back one
    // step in browser history.
    builderContext.append("<a href=\"#\" onclick=\"window.history.back();\" class=\"sb-btn-default\">");
    // The Back label goes through HtmlStringUtil.html before it is appended to the markup.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Back")));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/ui/ChromeFrameErrorTemplate", "render"));
    }
    // The anonymous renderable forwards the outer callback, not its own second argument.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable _forStateless_stub_) {
        doRenderChromeFrameError(builderContext, callback);
      }
    });
  }

  /**
   * Both casts require a builder made by ChromeFrameErrorBuilder.create(), or they throw a
   * ClassCastException.
   */
  public static ChromeFrameErrorTemplate build(BaseTemplate.Builder builder) {
    ((ChromeFrameErrorTemplate) builder.template).init((ChromeFrameErrorBuilder) builder);
    return (ChromeFrameErrorTemplate) builder.template;
  }


  public static class ChromeFrameErrorBuilder extends ErrorLayoutTemplate.ErrorLayoutBuilder {
    protected ChromeFrameErrorBuilder(ChromeFrameErrorTemplate template) {
      super(template);
    }

    /**
     * Each call creates a new template instance, so that builder settings are never shared.
     */
    public static ChromeFrameErrorTemplate.ChromeFrameErrorBuilder create() {
      return new ChromeFrameErrorTemplate.ChromeFrameErrorBuilder(new ChromeFrameErrorTemplate());
    }
  }
}
