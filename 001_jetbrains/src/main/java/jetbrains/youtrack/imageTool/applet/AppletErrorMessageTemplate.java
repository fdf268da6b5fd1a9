/*
 * Renders an HTML error box for the image applet. The box holds the escaped error message and,
 * when the imageAttachmentUtils bean reports webkit paste, a localized hint with the paste hotkey.
 * Callers obtain a builder from AppletErrorMessageBuilder.create, set the message with
 * appletErrorMessge, and pass the builder to build, which initialises and returns the template.
 * render gives the base template an anonymous renderer that calls doRenderAppletErrorMessage, so
 * the markup is produced when the base class invokes it.
 */
package jetbrains.youtrack.imageTool.applet;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class AppletErrorMessageTemplate extends BaseTemplate {
  /**
   * Raw message text set by the builder; it is HTML-escaped at render time.
   */
  public String appletErrorMessge;

  protected AppletErrorMessageTemplate() {
  }

  protected void init(AppletErrorMessageBuilder builder) {
    super.init(builder);
  }

  /**
   * Each increaseIndent is matched by a decreaseIndent before the closing tag at that level, so
   * the indent is back where it started when the method returns.
   */
  private final void doRenderAppletErrorMessage(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // Runtime check of the @NotNull contract; a null context raises IllegalArgumentException
    // naming the parameter and method.
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/applet/AppletErrorMessageTemplate", "doRenderAppletErrorMessage"));
    }


    builderContext.appendIndent();
    builderContext.append("<div style=\"margin: 5px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Escaped, so characters such as < in the message appear as text rather than markup.
    builderContext.append(HtmlStringUtil.html(this.appletErrorMessge));
    builderContext.appendNewLine();
    if (((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).isWebkitPaste()) {
      builderContext.appendIndent();
      builderContext.append("<div style=\"margin-top: 7px\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<i>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The localizer writes the hint text straight into the context, between the bold tags.
      builderContext.append("<b>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ImagePastintHing.Hint", builderContext, new Object[]{});
      builderContext.append("</b>");
      builderContext.appendNewLine();
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ImagePastintHing.Hint_to_attach_image_from_clipboard_without_preview_you_can_press", builderContext, new Object[]{});
      builderContext.appendIndent();
      builderContext.append("<b>");
      // The hotkey representation is escaped like the message.
      builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).pasteHotkeyRepresentation()));
      builderContext.append("</b>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</i>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/applet/AppletErrorMessageTemplate", "render"));
    }

    // The body is passed to the base template's render as an anonymous renderer, whose own second
    // argument is ignored.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderAppletErrorMessage(builderContext, callback);
      }
    });

  }

  public static AppletErrorMessageTemplate build(Builder builder) {
    // Both casts assume the builder came from AppletErrorMessageBuilder.create; any other Builder
    // type fails with ClassCastException.
    AppletErrorMessageTemplate template = (AppletErrorMessageTemplate) builder.template;
    template.init((AppletErrorMessageBuilder) builder);
    return template;
  }

  public static class AppletErrorMessageBuilder extends Builder {
    protected AppletErrorMessageBuilder(AppletErrorMessageTemplate template) {
      super(template);
    }

    public AppletErrorMessageBuilder appletErrorMessge(String value) {
      ((AppletErrorMessageTemplate) template).appletErrorMessge = value;
      return this;
    }

    public static AppletErrorMessageBuilder create() {
      // Each builder owns a fresh template, so build returns a different template for each create
      // call.
      final AppletErrorMessageTemplate template = new AppletErrorMessageTemplate();
      return new AppletErrorMessageBuilder(template);
    }
  }
}
