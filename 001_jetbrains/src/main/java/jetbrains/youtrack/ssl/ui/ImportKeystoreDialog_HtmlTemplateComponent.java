/*
 * Renders and drives a modal dialog that imports an uploaded key store file, with its password,
 * into the first stored KeyStorage entity. A caller opens it with show, which keeps the callback
 * in onSave, loads the template and makes the dialog visible. renderTemplate writes the dialog
 * markup: a file input, a password input and Import and Cancel buttons. initEventHandlers binds
 * the buttons. Save either asks the browser to highlight the empty file input, or imports the file
 * and passes the resulting entity set to onSave before closing. Cancel only closes. Closing, in
 * dispose, hides the dialog and then unloads the template.
 */
package jetbrains.youtrack.ssl.ui;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.KeyStorageImpl;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ImportKeystoreDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Receives the entities returned by the import. It is assigned only in show, so the save handler
   * depends on show having been called on this instance first.
   */
  private _FunctionTypes._void_P1_E0 <? super Set<Entity>> onSave;

  /**
   * The constructors differ only in which controller, parent and template path they hand to the
   * superclass. The map-only and no-argument forms use the path "ImportKeystoreDialog" with no
   * controller and no parent.
   */
  public ImportKeystoreDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templatePath, Map<String, Object> params) {
    super(null, parentTemplateComponent, templatePath, params);
  }

  /**
   * Variant that passes a container id instead of a template path and parameter map.
   */
  public ImportKeystoreDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String containerId) {
    super(null, parentTemplateComponent, containerId);
  }

  public ImportKeystoreDialog_HtmlTemplateComponent(TemplateActionController controller, String templatePath, Map<String, Object> params) {
    super(controller, null, templatePath, params);
  }

  public ImportKeystoreDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templatePath, Map<String, Object> params) {
    super(controller, parentTemplateComponent, templatePath, params);
  }

  public ImportKeystoreDialog_HtmlTemplateComponent(Map<String, Object> params) {
    super(null, null, "ImportKeystoreDialog", params);
  }

  public ImportKeystoreDialog_HtmlTemplateComponent() {
    super(null, null, "ImportKeystoreDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Binds the click event of the save widget. The handler runs as a closure over this component,
    // so it can reach onSave and dispose.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Checks the files attached to the current upload request. With none, the dialog stays
        // open and only an error highlight is sent back.
        if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isEmpty()) {
          // no file uploaded: highlight the file input with an error message
          ImportKeystoreDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext it) {
              it.appendIndent();
              it.appendIndent();
              // Builds the script cr.findGlobal("<id>", []).highlight("<message>");. The id is the
              // keystore file input's widget id and the message is the localized prompt; both go
              // through JsStringUtil.stringLiteral before being placed inside the double quotes.
              it.append("cr.findGlobal(\"");
              it.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(it.getCurrentTemplateComponent(), "keystore"))));
              it.append("\", []).highlight(\"");
              it.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportKeystoreDialog.Please_specify_a_valid_file_path", new Object[]{})));
              it.append("\");");
              it.appendNewLine();
              it.appendNewLine();
            }
          }, false, ImportKeystoreDialog_HtmlTemplateComponent.this)));
        } else {

          Set<Entity> res;
          try {
            // Looks up the first KeyStorage entity, treats it as a KeyStorageImpl and imports into
            // it the first uploaded file, read as a stream. The password is the value typed into
            // the password widget. The entity found by the same query is also passed as the last
            // argument. Any further uploaded files are ignored.
            res = ((KeyStorageImpl)DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")), "KeyStorage")).importKeyStore(((DiskFileItem)Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first()).getInputStream(), (String)ControllerOperations.getLabeledInputValue(ImportKeystoreDialog_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class), QueryOperations.getFirst(QueryOperations.queryGetAll("KeyStorage")));
          } catch (IOException e) {
            // An I/O failure from reading or importing the upload is rethrown unchecked. Neither
            // onSave nor dispose then runs, and the dialog stays open.
            throw new RuntimeException(e);
          }

          // Hands the imported entities to the caller before the dialog is closed.
          ImportKeystoreDialog_HtmlTemplateComponent.this.onSave.invoke(res);
          ImportKeystoreDialog_HtmlTemplateComponent.this.dispose();
        }

      }
    }));
    // Cancel closes the dialog without touching storage or calling onSave.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ImportKeystoreDialog_HtmlTemplateComponent.this.dispose();
      }
    }));
  }

  @SuppressWarnings("serial")
  @Override
  protected void renderTemplate(Map<String, Object> $params, TBuilderContext $tb) {
    // Takes the dialog id from ParameterUtil, with the component's full labeled name for keyDialog
    // as the default. That id becomes the refresh element. When tryRenderHidden returns true,
    // nothing else is written.
    final String dialogId = ParameterUtil.getParameterString("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("keyDialog"));
    setRefreshElementId(dialogId);
    if (tryRenderHidden($params, $tb, dialogId)) {
      return;
    }
    $tb.appendIndent();
    // The keyDialog, getFocus, keystore, password, save and cancel elements each carry a cn
    // attribute with their reference path, template parameter attributes and an HTML-escaped id
    // from checkId. The handlers, show and dispose look widgets up by these names.
    $tb.append("<div");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("keyDialog"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("keyDialog"))));
    $tb.append("\"");
    $tb.append(" class=\"jt-panel jt-dialog\"");
    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-tools\">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<a");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("getFocus"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    $tb.append("\"");
    $tb.append(" class=\"jt-dialod-focus\"");
    $tb.append(" href=\"javascript:void(0)\"></a>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-panel-title\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportKeystoreDialog.Import_key_store", $tb, new Object[]{});
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-bl-wrapper\">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<label");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("keystoreLabel"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("keystoreLabel"))));
    $tb.append("\"");
    $tb.append(" for=\"");
    // The for attribute is computed from the keystore input's full labeled name, so this label
    // points at the file input written below.
    $tb.append(ParameterUtil.getParameterString("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("keystore")));
    $tb.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportKeystoreDialog.Key_store_file", $tb, new Object[]{});
    $tb.append("</label>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<input type=\"file\"");
    $tb.append(" name=\"");
    $tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect($tb.getCurrentTemplateComponent().getFullLabeledInputName("keystore"))));
    $tb.append("\"");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("keystore"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("keystore"))));
    $tb.append("\"");
    $tb.append(" class=\"jt-input jt-input\"");
    $tb.append("/>");
    $tb.appendNewLine();
    // Registers the posted keystore value with the component. The returned value is discarded,
    // since the file input is written without a value attribute.
    $tb.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost($tb.getCurrentTemplateComponent().getFullLabeledInputName("keystore"), true, new Object[0]), false);
    $tb.appendIndent();
    $tb.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportKeystoreDialog.Choose_a_file_in_JKS_or_PKCS12_format", $tb, new Object[]{});
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<label");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    $tb.append("\"");
    $tb.append(" for=\"");
    // Points the label at the password input by the same kind of id lookup used for the keystore
    // label.
    $tb.append(ParameterUtil.getParameterString("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    $tb.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportKeystoreDialog.Key_store_password", $tb, new Object[]{});
    $tb.append("</label>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<input");
    $tb.append(" name=\"");
    $tb.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect($tb.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    $tb.append("\"");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("password"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    $tb.append("\"");
    $tb.append(" class=\"jt-input\"");
    $tb.append(" type=\"password\" value=\"");
    // The field's value is the posted password, registered with the component, passed through
    // ParameterUtil.wrapPasswordValue and then HTML-escaped for the attribute.
    $tb.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue($tb.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost($tb.getCurrentTemplateComponent().getFullLabeledInputName("password"), true, new Object[0]), false))));
    $tb.append("\"/>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<div");
    $tb.append(" class=\"jt-panel\"");
    $tb.append(">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<div class=\"jt-panel-content\">");
    $tb.appendNewLine();
    $tb.increaseIndent();
    $tb.appendIndent();
    $tb.append("<button");
    $tb.append(" cn=\"");
    // This is the Import button; its click is the save event handled in initEventHandlers.
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("save"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    $tb.append("\"");
    $tb.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    $tb.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportKeystoreDialog.Import", $tb, new Object[]{});
    $tb.append("</button>");
    $tb.appendNewLine();
    $tb.appendIndent();
    $tb.append("<button");
    $tb.append(" cn=\"");
    $tb.append($tb.getCurrentTemplateComponent().getRefPath("cancel"));
    $tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes($tb);
    $tb.append(" id=\"");
    $tb.append(HtmlStringUtil.html($tb.checkId("id", $tb.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    $tb.append("\"");
    $tb.append(" class=\"jt-button ring-btn\"");
    $tb.append(">");
    // Unlike the other texts, the Cancel caption is fetched as a plain string from the General
    // bundle and HTML-escaped here, instead of being written by localizedMsgForTemplateContent.
    $tb.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
    $tb.append("</button>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
    $tb.decreaseIndent();
    $tb.appendIndent();
    $tb.append("</div>");
    $tb.appendNewLine();
  }

  /**
   * Entry point for callers. It stores the callback, then queues two commands in order: loading
   * this template and making the keyDialog widget visible.
   */
  public void show(_FunctionTypes._void_P1_E0 <? super Set<Entity>> onSave) {
    this.onSave = onSave;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("keyDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("keyDialog")).getWidgetId(), true));
  }

  /**
   * Reverses show: it hides the keyDialog widget first and then unloads the template. onSave keeps
   * its value.
   */
  private void dispose() {
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("keyDialog")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("keyDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }
}
