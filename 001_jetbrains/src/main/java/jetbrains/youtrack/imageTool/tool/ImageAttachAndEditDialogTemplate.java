/*
 * Renders the HTML for an image attach-and-edit dialog: a file dropzone with the maximum upload
 * size, a hint about the Esc key, and an inline script that builds the client-side
 * ImageAttachAndEditDialog for a given window id. Callers fill fields through
 * ImageAttachAndEditDialogBuilder, turn it into the template with build, and then call render.
 * render hands the markup writer to BaseTemplate.render as a callback, which then writes the
 * markup into the shared TemplateBuilderContext.
 */
package jetbrains.youtrack.imageTool.tool;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the values the builder sets, so each render depends on the builder having set windowId
 * first.
 */
public class ImageAttachAndEditDialogTemplate extends BaseTemplate {

  public Iterable<Entity> permittedGroups;
  /**
   * Escaped with JsStringUtil.stringLiteral and embedded as the single argument of the client-side
   * dialog constructor.
   */
  public String windowId;

  /**
   * Not public: instances are meant to come from ImageAttachAndEditDialogBuilder.create.
   */
  protected ImageAttachAndEditDialogTemplate() {
    super();
  }

  protected void init(ImageAttachAndEditDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Each increaseIndent is matched by a later decreaseIndent, so the indent level returns to where
   * it started; keep them paired when adding or removing elements.
   */
  private final void doRenderImageAttachAndEditDialog(@NotNull final TemplateBuilderContext b, @Nullable final IRenderable callback) {
    b.appendIndent();
    b.append("<div id=\"imageAttachAndEditDialog\" class=\"jt-dialog\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-panel-content\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div id=\"attachFileForm\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"yt-attach-input-dropzone\"></div>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<div class=\"jt-fieldset-descr\">");
    // Long.getLong reads the system property as a long and falls back to 10 * 1024 * 1024 =
    // 10485760 bytes when the property is missing or not a number.
    b.append(new StringBuilder(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImageAttachAndEditDialog.Maximum_file_size", new Object[]{
    }
    )).append(MaintenanceUtil.formatFileSizeNoParenthesis(Long.getLong("jetbrains.webr.maxUploadFileSize", 10 * 1024 * 1024))).toString());
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<div class=\"jt-panel-content\" style=\"text-align: right\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("ImageAttachAndEditDialog.Press_Esc_to_exit", b, new Object[]{}
    );
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<script type=\"text/javascript\">");
    b.appendIndent();
    // Wrapping the call in $(function ...) defers the dialog setup until the page's DOM is ready,
    // so the dialog div above already exists.
    b.append("$(function () {");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("new ImageAttachAndEditDialog(");
    b.append("\"");
    b.append(JsStringUtil.stringLiteral(windowId));
    b.append("\"");
    b.append(");");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("});");
    b.appendNewLine();
    b.append("</script>");
    b.appendNewLine();
  }

  /**
   * The anonymous IRenderable ignores its own second argument and uses the outer callback instead.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderImageAttachAndEditDialog(builderContext, callback);
      }
    });
  }

  /**
   * Takes the template the builder has been filling in, runs init on it with that builder, and
   * returns that same instance.
   */
  public static ImageAttachAndEditDialogTemplate build(Builder b) {
    ImageAttachAndEditDialogTemplate t = (ImageAttachAndEditDialogTemplate) b.template;
    t.init((ImageAttachAndEditDialogBuilder) b);
    return t;
  }

  public static class ImageAttachAndEditDialogBuilder extends BaseTemplate.Builder {

    protected ImageAttachAndEditDialogBuilder(ImageAttachAndEditDialogTemplate template) {
      super(template);
    }

    public ImageAttachAndEditDialogBuilder permittedGroups(Iterable<Entity> value) {
      ((ImageAttachAndEditDialogTemplate) template).permittedGroups = value;
      return this;
    }

    public ImageAttachAndEditDialogBuilder windowId(String value) {
      ((ImageAttachAndEditDialogTemplate) template).windowId = value;
      return this;
    }

    /**
     * Each call creates a new template, so every builder fills in its own fields.
     */
    public static ImageAttachAndEditDialogBuilder create() {
      return new ImageAttachAndEditDialogBuilder(new ImageAttachAndEditDialogTemplate());
    }
  }
}
