/*
 * Renders the bad-request error page inside the shared error layout. Init puts a localized title
 * on the builder so the layout can use it in the page title. The body adds a localized heading
 * about a malformed URL, the re-login message template and a localized back button. Text is looked
 * up through the localizer bean from the service locator each time it is needed, at init and
 * during rendering.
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

public class BadRequestTemplate extends ErrorLayoutTemplate {
  protected BadRequestTemplate() {
  }
  protected void init(BadRequestBuilder builder) {
    // The title goes on the builder before super.init, so it is stored on the layout template when
    // the inherited init runs.
    builder.title(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("BadRequest.Bad_request", new Object[0]));
    super.init(builder);
  }
  private final void doRenderBadRequest(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/BadRequestTemplate", "doRenderBadRequest"));
    }
    {
      builderContext.appendIndent();
      builderContext.append("<h1 class=\"errorPage-title\">");
      // The localized heading is HTML-escaped before it is written, like the button label below.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.Can_t_access_malformed_URL", new Object[0])));
      builderContext.append("</h1>");
      builderContext.appendNewLine();
      // A fresh re-login message template is built and rendered inline between the heading and the
      // button.
      BaseTemplate.include(ReloginMessageTemplate.build(ReloginMessageTemplate.ReloginMessageBuilder.create()), builderContext);
      builderContext.appendIndent();
      // The button markup carries no handler or link here, so any back behaviour must come from
      // script or styles loaded by the layout.
      builderContext.append("<button class=\"sb-btn-default\">");
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Back", new Object[0])));
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
  }
  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/agile/common/errors/BadRequestTemplate", "render"));
    }
    // This content reaches the page only because the layout includes its inheritor inside the
    // error content div.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable hole) {
        doRenderBadRequest(builderContext, callback);
      }
    });
  }
  /**
   * Casting needs a builder created by this class's create, otherwise it throws
   * ClassCastException.
   */
  public static BadRequestTemplate build(Builder arg) {
    final BadRequestTemplate result = (BadRequestTemplate)arg.template;
    result.init((BadRequestBuilder)arg);
    return result;
  }
  public static class BadRequestBuilder extends ErrorLayoutBuilder {
    protected BadRequestBuilder(BadRequestTemplate template) {
      super(template);
    }
    public static BadRequestBuilder create() {
      return new BadRequestBuilder(new BadRequestTemplate());
    }
  }
}
