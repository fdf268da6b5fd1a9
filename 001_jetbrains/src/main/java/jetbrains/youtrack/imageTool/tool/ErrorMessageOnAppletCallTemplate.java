/*
 * Renders, inside a span, two localized messages and a documentation link. The second message is
 * given the display text of the key stroke registered under "AddFile" in keyContainer. The
 * template has no fields. AttachFileActionsTemplate renders it to a string and embeds it as a
 * JavaScript string argument for AttachActionsController. Instances come from
 * ErrorMessageOnAppletCallBuilder.create() passed to build().
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

@SuppressWarnings("UnnecessaryStringEscape")
public class ErrorMessageOnAppletCallTemplate extends BaseTemplate {
  @SuppressWarnings("SpellCheckingInspection")
  protected ErrorMessageOnAppletCallTemplate() {
  }

  @SuppressWarnings("SpellCheckingInspection")
  protected void init(ErrorMessageOnAppletCallBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("UnnecessaryStringEscape")
  private final void doRenderErrorMessageOnAppletCall(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/ErrorMessageOnAppletCallTemplate", "doRenderErrorMessageOnAppletCall"));
    }
    builderContext.appendIndent();
    builderContext.append("<span>");
    builderContext.appendNewLine();
    // Both messages that follow are written directly into builderContext. The second gets one
    // extra argument: the HTML-escaped presentation of the "AddFile" key stroke.
    builderContext.increaseIndent();
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("ErrorMessageOnAppletCall.This_functionality_is_not_supported_in_your_browser", builderContext);
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("ErrorMessageOnAppletCall.Please_attach_image_using_{0}_and_then_edit_it", builderContext, HtmlStringUtil.html(((IKeyContainer) (ServiceLocator.getBean("keyContainer"))).getKeyStroke("AddFile").getPresentation()));
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // This uses the same escaped documentation URL as the enable-canvas dialog, but the anchor has
    // no target, so it opens in the current browsing context.
    builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).getLinkToDocumentation()));
    // The read-more message is written inline between the anchor tags, with no indent or newline
    // around it.
    builderContext.append("\">");
    (((Localizer) (ServiceLocator.getBean("localizer")))).localizedMsgForStatelessTemplateContent("ErrorMessageOnAppletCall.Read_more", builderContext);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // This single decrease matches the increase after the opening span, so the indent level
    // returns to its value before this template ran.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }

  @SuppressWarnings("SpellCheckingInspection")
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/ErrorMessageOnAppletCallTemplate", "render"));
    }
    // The wrapper ignores its second argument and passes the callback captured from this call to
    // the private body.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        ErrorMessageOnAppletCallTemplate.this.doRenderErrorMessageOnAppletCall(builderContext, callback);
      }
    });
  }

  @SuppressWarnings("SpellCheckingInspection")
  public static ErrorMessageOnAppletCallTemplate build(Builder builder) {
    // The builder's template is cast back to this class; a builder made for another template fails
    // with ClassCastException.
    ErrorMessageOnAppletCallTemplate template = ((ErrorMessageOnAppletCallTemplate) (builder.template));
    template.init(((ErrorMessageOnAppletCallBuilder) (builder)));
    return template;
  }

  public static class ErrorMessageOnAppletCallBuilder extends Builder {
    protected ErrorMessageOnAppletCallBuilder(ErrorMessageOnAppletCallTemplate template) {
      super(template);
    }

    public static ErrorMessageOnAppletCallBuilder create() {
      // With no setters, create() followed by build() is the whole setup, and each call yields a
      // new template.
      return new ErrorMessageOnAppletCallBuilder(new ErrorMessageOnAppletCallTemplate());
    }
  }
}
