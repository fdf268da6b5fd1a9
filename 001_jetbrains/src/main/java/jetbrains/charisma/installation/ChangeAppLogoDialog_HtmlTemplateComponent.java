/*
 * Renders and drives a dialog for choosing a new application logo image, holding the pending
 * choice in a LogoData object. showDlg must run first: it stores the LogoData, loads the template,
 * makes the dialog visible and refreshes it, and cancel, submit and updateIcon all dereference
 * logoData. Changing the file input calls updateIcon, which passes the uploaded file to
 * UploadedFiles.update with a 125 by 25 target and either refreshes the dialog so its preview
 * shows the new image or highlights the input with an error. Cancel and submit both unload the
 * template and hide the dialog, then report to LogoData through onCancel or onSave.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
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

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ChangeAppLogoDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by showDlg and null before it; read by the preview image in renderTemplate and by
   * updateIcon, cancel and submit. Each showDlg call replaces the reference.
   */
  private LogoData logoData;

  /**
   * Each constructor passes straight to TemplateComponent; they differ only in whether an action
   * controller or a parent component is supplied, with null for the one left out.
   */
  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name argument the name is fixed to ChangeAppLogoDialog, which is what the
   * factory's no-argument create gets through the last constructor.
   */
  public ChangeAppLogoDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangeAppLogoDialog", templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent() {
    super(null, null, "ChangeAppLogoDialog");
  }

  /**
   * Binds widget events to the dialog's actions: both the title-bar close link and the Cancel
   * button map to cancel, OK maps to submit, and a change of the file input maps to updateIcon.
   * The widget names here are the same labels renderTemplate emits as cn and id for those
   * elements.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("closeLogoUploadDlg").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("dismiss").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("logoFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // updateIcon refreshes the dialog when it takes the file, and otherwise only highlights the
        // file input.
        ChangeAppLogoDialog_HtmlTemplateComponent.this.updateIcon();
      }
    }));
    // These two handlers listen on the methodCall_cancel and methodCall_submit event paths instead
    // of a widget event, giving a second route into cancel and submit besides the button clicks.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the id template parameter, falling back to the full labeled name
    // of logoUploadDialog; the same id is set as the element a refresh targets.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true the method stops here and none of the dialog markup below
    // is written.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each widget element below follows one pattern: a cn attribute holding its ref path, the
    // template parameter attributes, then an id checked through checkId and HTML-escaped. Several
    // of these labels (logoUploadDialog, closeLogoUploadDlg, logoFileInput, submit, dismiss) are
    // the names getWidget resolves elsewhere in this class.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoUploadDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel admin-change-logo-dlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The getFocus link is empty and has no handler in initEventHandlers; it only adds a link
    // element inside the dialog's tool bar.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeLogoUploadDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeLogoUploadDlg"))));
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeAppLogoDialog.Change_logo", builderContext);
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
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeLogoPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogoPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // If logoData already holds an uploaded file's URI, that is the preview, so after updateIcon
    // accepts a file and refreshes, the dialog shows it before anything is saved; otherwise the
    // current logo URL from the applicationMetaData entity is used.
    builderContext.append(HtmlStringUtil.html(UploadedFiles.hasUri(logoData) ? UploadedFiles.getUri(logoData) : ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    // The height of 25 here and the max-width of 125 below match the 125 by 25 size passed to
    // UploadedFiles.update and quoted in the hint text, bounding the preview to that size.
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(25)));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeAppLogoDialog.Current_application_logo", builderContext)));
    builderContext.append("\"");
    builderContext.append(" style=\"max-width: ");
    builderContext.append(Integer.valueOf(125));
    builderContext.append(";overflow: hidden\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    // The file input's name is its full labeled input name passed through
    // getParameterStringWithPostDirect and HTML-escaped; updateIcon later reads the posted
    // DiskFileItem through the same logoFileInput widget.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoFileInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Registers the posted value of logoFileInput with the current template component, after the
    // input element has been written.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"), true), false);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"normal\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeAppLogoDialog.You_can_upload_a_JPG_GIF_or_PNG_file_Your_picture_will_be_automatically_resized_to_{width_times_height}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"bold\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ChangeAppLogoDialog.{width}_x_{height}_pixels", builderContext, 125, 25);
        builderContext.append("</span>");
      }
    });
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
    // Footer buttons: OK carries the submit label and Cancel the dismiss label, which
    // initEventHandlers wires to submit and cancel.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // Button captions are localized and then HTML-escaped before being written.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dismiss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dismiss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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
   * Reads the posted DiskFileItem for logoFileInput and hands it, with logoData and the 125 by 25
   * target, to UploadedFiles.update. A true result refreshes the whole template, so renderTemplate
   * runs again and the preview picks up the URI now held in logoData; false instead sends a script
   * that highlights the file input with the not-an-image message and leaves the dialog as
   * rendered.
   */
  private void updateIcon() {
    if (UploadedFiles.update(logoData, (DiskFileItem) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("logoFileInput")).getWidgetId(), DiskFileItem.class), 125, 25)) {
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } else {
      // The script looks up the client object for the file input by widget id with cr.findGlobal
      // and calls highlight on it with the localized text; both values pass through
      // JsStringUtil.stringLiteral inside the quotes.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "logoFileInput"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ChangeAppLogoDialog.Uploaded_file_is_not_an_image")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * logoData.onCancel runs first, then the template is unloaded and the logoUploadDialog widget is
   * hidden; if showDlg never ran, logoData is null and this throws before any response is queued.
   */
  public void cancel() {
    logoData.onCancel();
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
  }

  /**
   * Unload and hide are queued before updateIcon, so any refresh or highlight updateIcon adds
   * follows them in the response. onSave runs last, after UploadedFiles.update has been handed the
   * final posted file along with logoData.
   */
  public void submit() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
    updateIcon();
    logoData.onSave();
  }

  /**
   * Entry point for opening the dialog and the call that must precede the others. The template is
   * loaded, the dialog made visible, and the refresh is queued last, so the rendered preview reads
   * the logoData just stored.
   */
  public void showDlg(LogoData logoData) {
    this.logoData = logoData;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
