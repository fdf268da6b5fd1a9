/*
 * Builds and drives a modal dialog for uploading a workflow archive. It renders a panel with a
 * file input and OK and Cancel buttons, and wires the save and cancel events to the methods below.
 * showDlg stores the target project in the shared project field and queues commands to refresh,
 * load and show the dialog, so it must run before save for the new workflow to be attached to that
 * project. save reads the uploaded file and imports it through WorkflowImpl.update; on any problem
 * it sends back JavaScript that highlights the file input with a localized message and leaves the
 * dialog open. On success it flushes the transient session, hides the dialog and hands the
 * workflow to the onSubmit callback, while cancel reverts the session and hides the dialog.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ImportWorkflowDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Project that save attaches the imported workflow to; it is set only by showDlg and read only
   * by save, and while it is null save imports without attaching.
   */
  private Entity project;

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name fall back to the "ImportWorkflowDialog" template, and
   * those without a controller or parent pass null for it to TemplateComponent.
   */
  public ImportWorkflowDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ImportWorkflowDialog", templateParameters);
  }

  public ImportWorkflowDialog_HtmlTemplateComponent() {
    super(null, null, "ImportWorkflowDialog");
  }

  /**
   * Binds the methodCall_save and methodCall_cancel event paths of this component to save and
   * cancel, so events posted on those paths run the matching method.
   */
  @Override
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {
        ImportWorkflowDialog_HtmlTemplateComponent.this.save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        ImportWorkflowDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog markup into builderContext as text. Every increaseIndent is matched by a
   * later decreaseIndent, so adding or removing a nested element means changing both, or the rest
   * of the output is indented wrongly.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root element id is read from the "id" parameter, with the full labeled input name of
    // importWorkflowDialog passed as the second argument. It goes to setRefreshElementId before
    // the hidden check, so it is set even when nothing is rendered.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importWorkflowDialog"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, the method stops here and none of the markup below is
    // written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // Each element with a cn attribute carries the component's ref path for its label and the
    // template parameter attributes, and its id is HTML-escaped after checkId; the getFocus,
    // closeSelectProjectsDlg, uploadedFile, ok and cancel elements below repeat this pattern.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importWorkflowDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importWorkflowDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeSelectProjectsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeSelectProjectsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportWorkflowDialog.Import_workflow_distributive", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    // The file input's name is the HTML-escaped value that ParameterUtil gives for the
    // uploadedFile labeled input name, and save later reads the upload through the uploadedFile
    // widget id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadedFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // After the input is written, the value posted under the uploadedFile labeled input name is
    // registered with the current component, with null as the first argument and false as the
    // flag.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"), true), false);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // Button labels come from the General.OK and General.Cancel messages and are HTML-escaped
    // before being written, so markup characters in a translation are shown as text.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
  }

  /**
   * Stores the project for save and queues three commands in order: the component's refresh, its
   * load, and last the command that makes the importWorkflowDialog widget visible. The client
   * therefore gets the re-rendered dialog before it is told to show it.
   */
  public void showDlg(Entity project) {
    this.project = project;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("importWorkflowDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("importWorkflowDialog")).getWidgetId(), true));
  }

  public void save() {
    // The upload is read from the uploadedFile widget's labeled input as a DiskFileItem, and a
    // null result is treated as no file chosen.
    final DiskFileItem fileItem = (DiskFileItem)ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("uploadedFile")).getWidgetId(), DiskFileItem.class);
    if (fileItem == null) {
      // The response is JavaScript that ContentBuilder builds with this component as context. It
      // finds the uploadedFile widget by its id, escaped as a JS string literal, clears any
      // earlier highlight and then highlights the widget with the localized prompt. save then
      // returns with nothing imported and the dialog still open.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadedFile"))));
          builderContext.append("\", []).unHighlight();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadedFile"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportWorkflowDialog.Please_select_file_to_upload")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, ImportWorkflowDialog_HtmlTemplateComponent.this)));
      return;
    }

    // workflow is assigned only inside the try, and every catch path returns, so it is always set
    // when the code after the try block runs.
    Entity workflow;
    try {
      // WorkflowImpl.update turns the uploaded file into a workflow entity and may throw
      // IOException. attach links the workflow to the project only when the project field is not
      // null, which is checked with EntityOperations.equals.
      workflow = WorkflowImpl.update(fileItem);
      if (!EntityOperations.equals(project, null)) ((WorkflowImpl)DnqUtils.getPersistentClassInstance(workflow, "Workflow")).attach(project,workflow);
    } catch (IOException e) {
      // The content type is lowercased so the check ignores case: for example, "Application/ZIP"
      // becomes "application/zip" and gets the archive-read message, while "text/plain" falls
      // through to the not-a-zip message. Because startsWith is used, "application/zip;
      // charset=binary" still counts as a zip.
      final String mime = fileItem.getContentType().toLowerCase();
      if (mime.startsWith("application/zip") || mime.startsWith("application/x-zip-compressed")) {
        // The exception text is kept in a final local so the anonymous builder can pass it as
        // argument {0} of the localized message.
        final String message = e.getMessage();
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadedFile"))));
            builderContext.append("\", []).unHighlight();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadedFile"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportWorkflowDialog.Couldn_t_read_workflow_archive_Error_message_is_{0}", message)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return;
      }
      // Any other content type gets the not-a-zip message. Like the other error paths, it returns
      // before the session is flushed, so the dialog stays open.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadedFile"))));
          builderContext.append("\", []).unHighlight();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "uploadedFile"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportWorkflowDialog.Selected_file_is_not_a_zip_file")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      return;
    }

    // Flushes the transient session, so the imported workflow and any attachment are stored before
    // the dialog is hidden and the onSubmit callback gets the workflow. That callback is read from
    // the template parameters, so they must hold an onSubmit function taking one argument.
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("importWorkflowDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("importWorkflowDialog")).getWidgetId(), false));
    ((_FunctionTypes._void_P1_E0)this.getTemplateParameters().get("onSubmit")).invoke(workflow);
  }

  /**
   * Discards uncommitted changes in the current transient session, then hides the dialog. The
   * project field is left as it was.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("importWorkflowDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("importWorkflowDialog")).getWidgetId(), false));
  }
}
