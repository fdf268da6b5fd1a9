/*
 * Writes the HTML for the image tool dialog into a TemplateBuilderContext: an outer container
 * holding a close element and a body with a localized loading message, then a script block. When
 * the page is ready, the script creates one ImageToolDlg if none exists and makes clicks on the
 * close element close it. A caller gets a template from ImageToolDialogBuilder.create(), passes
 * that builder to build() so init runs, and then calls render. Every increaseIndent is matched by
 * a later decreaseIndent, so the context's indent level is the same after the dialog as before it.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class ImageToolDialogTemplate extends BaseTemplate {
  protected ImageToolDialogTemplate() {
  }

  protected void init(ImageToolDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Writes the markup and script in document order straight into builderContext; nesting is shown
   * only through the indent calls around each appended line.
   */
  private final void doRenderImageToolDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/ImageToolDialogTemplate", "doRenderImageToolDialog"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"imageToolDialog\" class=\"jt-dialog image-tool-container\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"image-tool-close\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" id=\"imageToolBody\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The localizer writes the loading text into the context between this opening tag and the
    // closing div appended next, so the order of these three steps sets where the text lands.
    builderContext.append("<div class=\"image-tool-loader\"><span class=\"progress-icon\"></span>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ImageToolDialog.Loading", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // No newline follows the script tag, so the ready handler's opening starts on the same output
    // line.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//todo: do not pass null as returnFocus!!!");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The guard means a second render on the same page reuses the existing imageToolDialog instead
    // of building another one and binding a second close handler.
    builderContext.append("if (!imageToolDialog) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The arguments are null, the classpath URI of the minified tool script, the serialized
    // vocabulary and the serialized shortcuts. Each value goes through JsStringUtil.stringLiteral
    // so it can sit inside the double quotes written around it.
    builderContext.append("imageToolDialog = new ImageToolDlg(null, \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/youtrack-image-tool.min.js", true)));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).getSerializedImageToolVocabulary()));
    builderContext.append("\", \"");
    builderContext.append(JsStringUtil.stringLiteral(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).getSerializedImageToolShortcuts()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The selector string becomes ".image-tool-close", which matches the close div above. The
    // handler is delegated from document, so close elements inserted later also trigger it.
    builderContext.append("$(document).on('click', '.' + \"image-tool-close\", function (evt) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("imageToolDialog.close();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Hands BaseTemplate.render an anonymous IRenderable that writes this dialog. Its own second
   * argument is ignored, and the caller's callback is passed on as the inheritor instead.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/ImageToolDialogTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderImageToolDialog(builderContext, callback);
      }
    });
  }

  /**
   * Casts both builder.template and the builder itself, so only a builder made by
   * ImageToolDialogBuilder.create() works here; any other builder causes a ClassCastException.
   */
  public static ImageToolDialogTemplate build(BaseTemplate.Builder builder) {
    ImageToolDialogTemplate template = (ImageToolDialogTemplate) builder.template;
    template.init((ImageToolDialogBuilder) builder);
    return template;
  }


  public static class ImageToolDialogBuilder extends BaseTemplate.Builder {
    protected ImageToolDialogBuilder(ImageToolDialogTemplate template) {
      super(template);
    }

    /**
     * The constructors are protected, so this pairs a fresh template with its builder for callers
     * outside the type.
     */
    public static ImageToolDialogBuilder create() {
      return new ImageToolDialogBuilder(new ImageToolDialogTemplate());
    }
  }
}
