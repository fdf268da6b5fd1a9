/*
 * Renders the HTML markup of a file-attachment dialog for a sprint. The dialog has a close link, a
 * title, a hidden upload-progress line, a form with a group-visibility combobox and a file input,
 * and a Cancel button. To get an instance, call the nested builder's create(), set the sprint on
 * it, and pass the builder to build(), which calls init and returns the template the builder
 * holds. The sprint must be set before render, because the combobox goes from it to its agile and
 * then to that agile's project.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.common.components.ComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboboxInputComponentTemplate;
import jetbrains.youtrack.agile.common.components.InputComponentTemplate;
import jetbrains.youtrack.agile.common.components.LabeledInputComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttachFileDialogTemplate extends BaseTemplate {
  /**
   * Set only through the builder's sprint method and read only while the group combobox is built.
   */
  private Entity sprint;


  protected AttachFileDialogTemplate() {
  }

  protected void init(AttachFileDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * Each increaseIndent is matched by a later decreaseIndent, so the indent level is back where it
   * started once the outer div is closed.
   */
  private final void doRenderAttachFileDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileDialog\" class=\"jt-dialog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"jt-dialog-close\" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Attach File</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileProgress\" class=\"sb-invisible\"><span class=\"progress-icon\"></span>Uploading...</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachFileForm\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The combobox offers the groups returned for the project of the sprint's agile, labelled by
    // each group's name, plus an empty choice shown as "All Users". The selection is sent under
    // the field name attachVisibleForGroup.
    include(
      LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().
        input(ComboboxInputComponentTemplate.build(ComboboxInputComponentTemplate.ComboboxInputComponentBuilder.create()
          .model(new ComboDataModel<Entity>(UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project")),
            new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity ug) {
                return PrimitiveAssociationSemantics.get(ug, "name", String.class, "All Users");
              }
            })
            .emptyValue("All Users"))
          .name("attachVisibleForGroup"))).
        label("Visible for Group").
        lableOnTop(true))
      , builderContext);
    builderContext.appendIndent();
    // Appending an empty string still writes an indent and a newline, which leaves a blank line
    // between the two included fields.
    builderContext.append("");
    builderContext.appendNewLine();
    // The size limit comes from the system property jetbrains.webr.maxUploadFileSize, falling back
    // to 10 << 20 = 10,485,760 bytes. Here it is only formatted into the field's description text.
    include(
      LabeledInputComponentTemplate.build(LabeledInputComponentTemplate.LabeledInputComponentBuilder.create().
        input(InputComponentTemplate.build(InputComponentTemplate.InputComponentBuilder.create().
          type("file").
          name("attachFiles"))).
        label("File").
        description("Maximum file size: " + MaintenanceUtil.formatFileSizeNoParenthesis(Long.getLong("jetbrains.webr.maxUploadFileSize", 10 << 20).longValue())).
        lableOnTop(true))
      , builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button class=\"sb-btn-default\">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The dialog body is passed as a callback, so the base template's render decides when and where
   * that body is written.
   */
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
        doRenderAttachFileDialog(builderContext, callback);
      }
    });
  }

  /**
   * The builder's template must be an AttachFileDialogTemplate and the builder an
   * AttachFileDialogBuilder, or the casts throw ClassCastException.
   */
  public static AttachFileDialogTemplate build(Builder builder) {
    AttachFileDialogTemplate template = (AttachFileDialogTemplate) builder.template;
    template.init((AttachFileDialogBuilder) builder);
    return template;
  }

  public static class AttachFileDialogBuilder extends Builder {
    protected AttachFileDialogBuilder(AttachFileDialogTemplate template) {
      super(template);
    }

    /**
     * Returns the same builder so calls can be chained.
     */
    public AttachFileDialogBuilder sprint(Entity value) {
      ((AttachFileDialogTemplate) this.template).sprint = value;
      return this;
    }

    /**
     * Each call pairs a new builder with a new template, so no two builders share a template.
     */
    public static AttachFileDialogBuilder create() {
      return new AttachFileDialogBuilder(new AttachFileDialogTemplate());
    }
  }

}
