/*
 * Renders the attachment UI for a page. It includes a set of dialog templates chosen from the
 * canvas image tool feature flag and the imageAttachmentUtils service, always ends with the
 * generic file attach dialog, and then emits a script that constructs AttachActionsController with
 * a pre-rendered error message. Callers get an instance through AttachFileActionsBuilder.create(),
 * set fields with its chained setters, and pass the builder to build(), which returns the same
 * template object the setters wrote into. render() then hands BaseTemplate.render a wrapper that
 * runs the private body.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.imageTool.applet.AttachScreenshotDialogTemplate;
import jetbrains.youtrack.imageTool.utils.AttachFileDialogTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnnecessaryStringEscape")
public class AttachFileActionsTemplate extends BaseTemplate {
  /**
   * When true, this suppresses both canvas tool dialogs even if the feature flag is on; the
   * attach-and-edit dialog further down does not look at it.
   */
  private boolean appletOnly = false;
  /**
   * Passed as is to the screenshot, attach-and-edit and generic attach dialogs; it stays null if
   * the builder never sets it.
   */
  private Iterable<Entity> permittedGroups;
  /**
   * Passed only to the attach-and-edit dialog.
   */
  private String windowId;

  @SuppressWarnings("SpellCheckingInspection")
  protected AttachFileActionsTemplate() {
  }

  @SuppressWarnings("SpellCheckingInspection")
  protected void init(AttachFileActionsBuilder builder) {
    super.init(builder);
  }

  @SuppressWarnings("UnnecessaryStringEscape")
  private final void doRenderAttachFileActions(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/AttachFileActionsTemplate", "doRenderAttachFileActions"));
    }
    // Example: with appletOnly=false and the flag enabled, the image tool dialog is rendered. The
    // enable-canvas prompt comes before it only when imageToolVariantIsUndefined() returns true.
    if (!(appletOnly) && (((PerGroupFeatureFlag) (ServiceLocator.getBean("canvasImageToolFeatureFlag"))).isEnabled())) {
      // canvas image tool 
      if ((((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).imageToolVariantIsUndefined())) {
        builderContext.appendIndent();
        include(EnableCanvasToolDialogTemplate.build(EnableCanvasToolDialogTemplate.EnableCanvasToolDialogBuilder.create()), builderContext);
        builderContext.appendNewLine();
      }
      include(ImageToolDialogTemplate.build(ImageToolDialogTemplate.ImageToolDialogBuilder.create()), builderContext);
    }
    // applets 
    if ((((ImageAttachmentUtils) (ServiceLocator.getBean("imageAttachmentUtils"))).canUseApplet())) {
      // This depends only on canUseApplet(), independent of appletOnly and the flag.
      include(AttachScreenshotDialogTemplate.build(AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder.create().permittedGroups(permittedGroups)), builderContext);
    }
    // image attaching and editing 
    if (((PerGroupFeatureFlag) (ServiceLocator.getBean("canvasImageToolFeatureFlag"))).isEnabled()) {
      // This checks the flag alone. With appletOnly=true and the flag on, this dialog still
      // renders while the two canvas dialogs above do not.
      include(ImageAttachAndEditDialogTemplate.build(ImageAttachAndEditDialogTemplate.ImageAttachAndEditDialogBuilder.create().permittedGroups(permittedGroups).windowId(windowId)), builderContext);
    }
    // other files attaching 
    include(AttachFileDialogTemplate.build(AttachFileDialogTemplate.AttachFileDialogBuilder.create().permittedGroups(permittedGroups)), builderContext);
    // Every path reaches this point, so the generic attach dialog and the controller script are
    // always emitted.
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("new AttachActionsController(\"");
    // The error message template is rendered to a separate string rather than into builderContext.
    // It then goes through JsStringUtil.stringLiteral so it can sit between the literal quotes
    // written just before and after it.
    builderContext.append(JsStringUtil.stringLiteral(ErrorMessageOnAppletCallTemplate.build(ErrorMessageOnAppletCallTemplate.ErrorMessageOnAppletCallBuilder.create()).exludeDependencies(ErrorMessageOnAppletCallTemplate.class).renderToString()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @SuppressWarnings("UnnecessaryStringEscape")
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/tool/AttachFileActionsTemplate", "render"));
    }
    // The wrapper ignores the IRenderable it is given and forwards the callback captured from this
    // call instead.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AttachFileActionsTemplate.this.doRenderAttachFileActions(builderContext, callback);
      }
    });
  }

  @SuppressWarnings("SpellCheckingInspection")
  public static AttachFileActionsTemplate build(Builder builder) {
    // The builder's template is cast back to this class, so passing a builder made for a different
    // template fails with ClassCastException.
    AttachFileActionsTemplate template = ((AttachFileActionsTemplate) (builder.template));
    template.init(((AttachFileActionsBuilder) (builder)));
    return template;
  }

  public static class AttachFileActionsBuilder extends Builder {
    protected AttachFileActionsBuilder(AttachFileActionsTemplate template) {
      super(template);
    }

    /**
     * Setters write straight into the template the builder holds, so calls made after build()
     * still change the returned template.
     */
    public AttachFileActionsBuilder appletOnly(boolean value) {
      ((AttachFileActionsTemplate) (this.template)).appletOnly = value;
      return this;
    }

    public AttachFileActionsBuilder permittedGroups(Iterable<Entity> value) {
      ((AttachFileActionsTemplate) (this.template)).permittedGroups = value;
      return this;
    }

    public AttachFileActionsBuilder windowId(String value) {
      ((AttachFileActionsTemplate) (this.template)).windowId = value;
      return this;
    }

    public static AttachFileActionsBuilder create() {
      // Each create() makes a fresh template, so two builders never share field values.
      return new AttachFileActionsBuilder(new AttachFileActionsTemplate());
    }
  }
}
