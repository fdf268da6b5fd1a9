/*
 * Writes the HTML for the attach-file dialog: a close link, an empty title, an uploading
 * indicator, an empty file list, a select button, the upload size limit, a group-visibility
 * combobox, and attach and cancel buttons. A script then creates an agile.AttachFileDialog and
 * adds a multi-file input to the page body. The combobox options come from permittedGroups, which
 * must be set through AttachFileDialogBuilder.permittedGroups before build() and render, because
 * the field is only read while the markup is written. render passes BaseTemplate an IRenderable
 * that calls the private writer. The button styles depend on the regularUiUpdate feature flag.
 */
package jetbrains.youtrack.imageTool.utils;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;
import jetbrains.youtrack.imageTool.tool.ImageAttachmentUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;

public class AttachFileDialogTemplate extends BaseTemplate {
  /**
   * Groups offered in the visibility combobox. It is set only by the builder and is iterated once
   * per render.
   */
  public Iterable<Entity> permittedGroups;

  protected AttachFileDialogTemplate() {
  }

  protected void init(AttachFileDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Appends every line in document order; the indent calls keep the output nesting in step with
   * the div structure.
   */
  private final void doRenderAttachFileDialog(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/utils/AttachFileDialogTemplate", "doRenderAttachFileDialog"));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileDialog\" class=\"jt-dialog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" style=\"text-align: left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The progress block starts with the sb-invisible class. The localizer writes the uploading
    // text into the context before the closing div appended next.
    builderContext.append("<div id=\"attachFileProgress\" class=\"sb-invisible\"><span class=\"progress-icon\"></span>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachFileDialog.Uploading", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileForm\" class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The list is written empty; nothing in this method fills it.
    builderContext.append("<ul id=\"selectedFiles\" class=\"yt-uploaded-file-list\"></ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"ring-btn\" id=\"selectAttachmentsBtn\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachFileDialog.Select_Files", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-add-filesize-limit sb-add-filesize-limit_attach-dialog\">");
    // The size description is HTML-escaped before insertion, while the localized messages
    // elsewhere are written by the localizer itself.
    builderContext.append(HtmlStringUtil.html(((ImageAttachmentUtils) ServiceLocator.getBean("imageAttachmentUtils")).getMaxUploadSizeDescription()));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Builds the combobox model from permittedGroups without the allUsersGroup bean. Each
    // remaining group is labeled by its name, and the empty choice is labeled with the localized
    // all-users group name. For example, groups [All Users, Developers, QA] give entries
    // Developers and QA plus an empty choice shown as the all-users name. The field is named
    // attachmentVisibleForGroup and sits in a labeled input with the label beside it, not on top.
    BaseTemplate.include(LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create().model(new ComboDataModel<Entity>(Sequence.fromIterable(this.permittedGroups).where(new IWhereFilter<Entity>() {
      // Compares with EntityOperations.equals against the allUsersGroup bean, which is looked up
      // again for each group.
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, (Entity) ServiceLocator.getBean("allUsersGroup")));
      }
    }), new _FunctionTypes._return_P1_E0<String, Entity>() {
      // Reads the group's name property, with the localized all-users name passed as the last
      // argument of PrimitiveAssociationSemantics.get.
      public String invoke(Entity ug) {
        return (String) PrimitiveAssociationSemantics.get(ug, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      }
    }).emptyValue(UserGroupImpl.getAllUsersGroupNameInLocale())).name("attachmentVisibleForGroup"))).label(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AttachFileDialog.Visible_for_Group")).lableOnTop(false).classes("yt-attach-file-dialog__permitted-group-fieldset")), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"");
    // If the flag is enabled, the button gets the ring styles; otherwise it gets sb-btn-submit.
    // The flag is read separately for each button.
    builderContext.append(((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled() ? "yt-btn-submit ring-btn ring-btn_blue" : "sb-btn-submit");
    builderContext.append("\">");
    // The Attach label is fetched as a string and escaped here; the Cancel label below is written
    // directly by the localizer.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Attach")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button class=\"");
    builderContext.append(((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled() ? "yt-btn-close ring-btn" : "sb-btn-default");
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForStatelessTemplateContent("AttachFileDialog.Cancel", builderContext);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The first argument is the current window id, escaped inside quotes. The second is
    // maxUploadFileSize from applicationMetaData, emitted unquoted as a number; if that value is
    // null, String.valueOf writes the literal null.
    builderContext.append("new agile.AttachFileDialog(\"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\", ");
    builderContext.append(String.valueOf(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("applicationMetaData"), "maxUploadFileSize", Long.class, null)));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each time the script runs, it appends a file input with id attachFiles and the multiple
    // attribute to the page body.
    builderContext.append("$(document.body).append(\"<input type='file' class='dropzone-select-file' name='attachFiles' id='attachFiles' multiple='true'/>\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * Wraps the writer in an IRenderable for BaseTemplate.render; the caller's callback is passed on
   * as the inheritor, and the wrapper's own second argument is ignored.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    if (builderContext == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "builderContext", "jetbrains/youtrack/imageTool/utils/AttachFileDialogTemplate", "render"));
    }
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderAttachFileDialog(builderContext, callback);
      }
    });
  }

  /**
   * Casts both the template and the builder, so only builders from
   * AttachFileDialogBuilder.create() work here.
   */
  public static AttachFileDialogTemplate build(BaseTemplate.Builder builder) {
    AttachFileDialogTemplate template = (AttachFileDialogTemplate) builder.template;
    template.init((AttachFileDialogBuilder) builder);
    return template;
  }


  public static class AttachFileDialogBuilder extends BaseTemplate.Builder {
    protected AttachFileDialogBuilder(AttachFileDialogTemplate template) {
      super(template);
    }

    /**
     * Stores the iterable reference on the template and returns the builder so calls can be
     * chained before build().
     */
    public AttachFileDialogBuilder permittedGroups(Iterable<Entity> value) {
      ((AttachFileDialogTemplate) this.template).permittedGroups = value;
      return this;
    }

    /**
     * Pairs a new template with its builder, since both constructors are protected.
     */
    public static AttachFileDialogBuilder create() {
      return new AttachFileDialogBuilder(new AttachFileDialogTemplate());
    }
  }
}
