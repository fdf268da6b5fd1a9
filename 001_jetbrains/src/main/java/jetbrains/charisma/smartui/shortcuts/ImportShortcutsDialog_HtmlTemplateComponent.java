/*
 * Builds and drives a dialog for uploading a keyboard shortcuts JSON file. renderTemplate writes
 * the dialog markup: a file input plus OK and Cancel buttons. initEventHandlers sends the three
 * client events to uploadAndClose, save and cancel. save reads the upload and parses it through
 * validate, then settles on a title and checks stored ShortcutsJSON entities for the same file
 * name or title. It then either asks the browser to confirm before calling uploadAndClose, or
 * calls it at once. currentFile and currentShortcuts carry the parsed upload from save into
 * uploadAndClose, so save must run first; cancel reverts the transient session and hides the
 * dialog.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ImportShortcutsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The upload read by the last save; uploadAndClose passes it to
   * SuppliedShortcuts.manuallyInstall and then resets it to null.
   */
  private DiskFileItem currentFile;
  /**
   * The shortcuts parsed from currentFile by the last save, or null when validation failed;
   * uploadAndClose reads its title, so it must be non-null before that call.
   */
  private Shortcuts currentShortcuts;

  public ImportShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ImportShortcutsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ImportShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ImportShortcutsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent, controller or name given, the template name defaults to
   * "ImportShortcutsDialog"; the no-argument constructor below does the same without parameters.
   */
  public ImportShortcutsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ImportShortcutsDialog", templateParameters);
  }

  public ImportShortcutsDialog_HtmlTemplateComponent() {
    super(null, null, "ImportShortcutsDialog");
  }

  /**
   * Each handler is keyed by this component's event path for its method name. The
   * "methodCall_uploadAndClose" path is also the one the confirmation script built in save calls
   * back, so renaming it would break the confirmed upload.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_uploadAndClose")) {
      public void handle() {
        ImportShortcutsDialog_HtmlTemplateComponent.this.uploadAndClose();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        ImportShortcutsDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        ImportShortcutsDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, keyed by the full labeled input name of
    // "importShortcutsDialog". It is also registered as the refresh target, so later refreshes
    // replace this same element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importShortcutsDialog")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the render, nothing else is written and the
    // rest of the markup is skipped.
    if(tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("importShortcutsDialog"));
    builderContext.append("\"");
    // Every element with a cn reference path also gets the template parameter attributes, directly
    // after cn and before id.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("importShortcutsDialog")})));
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDlg")})));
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
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ImportShortcutsDialog.Import_keyboard_shortcuts_scheme", builderContext, new Object[]{});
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
    // The file input's name comes from the posted parameter for the "uploadedFile" labeled input;
    // save later reads the upload back through the widget with this same label.
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadedFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Registers the posted "uploadedFile" value with the component, passing a null first argument
    // and false as the last flag.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadedFile"), true, new Object[]{}), false);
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
    // Button labels come from the shared "General.OK" and "General.Cancel" messages and are
    // HTML-escaped before they are appended.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.OK", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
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
   * Queues three responses in order: refresh this template, load it, then make the
   * "importShortcutsDialog" widget visible.
   */
  public void showDlg() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("importShortcutsDialog", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("importShortcutsDialog", new Object[]{})).getWidgetId(), true));
  }

  /**
   * Returns the parsed shortcuts, or null after queuing an error popup. A null item gives the
   * "select a file" message, and a name ending in ".json" whose parsing throws gives the
   * invalid-JSON message plus the exception text. Any other name gives the "select a JSON file"
   * message.
   */
  private Shortcuts validate(final DiskFileItem fileItem) {
    if(fileItem == null) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportWorkflowDialog.Please_select_file_to_upload", new Object[]{})));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      return null;
    }
    // The extension check is case-sensitive, so a name such as "keys.JSON" fails it and falls
    // through to the "select a JSON file" error.
    if(fileItem.getName().endsWith(".json")) {
      try {
        // Any exception from reading the stream or parsing it is caught below, not only I/O
        // errors.
        return ShortcutsUtil.readShortcuts(fileItem.getInputStream());
      } catch(Exception ioe) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
            // The exception message is joined to the localized text before it is turned into a JS
            // string literal. The whole text is therefore escaped together before it goes into the
            // popup script.
            builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.JSON_file_is_not_valid", new Object[]{}) + ioe.getMessage()));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        return null;
      }
    }
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
        builderContext.append(JsStringUtil.stringLiteral(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.Please_select_JSON_file_json", new Object[]{})));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    return null;
  }

  /**
   * Installs the upload stored by save under the current title and flushes the transient session.
   * It then clears currentFile. It passes the new entity's "id" property to the optional
   * "updateChoice" callback and calls the optional "refreshParent" callback. Last it hides and
   * unloads the dialog. Either callback is skipped when its template parameter is absent.
   */
  public void uploadAndClose() {
    final Entity updatedItem = SuppliedShortcuts.manuallyInstall(currentFile, currentShortcuts.getTitle());
    DnqUtils.getCurrentTransientSession().flush();
    currentFile = null;
    if((_FunctionTypes._void_P1_E0)getTemplateParameters().get("updateChoice") != null) {
      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("updateChoice")).invoke(PrimitiveAssociationSemantics.get(updatedItem, "id", String.class, null));
    }
    if((_FunctionTypes._void_P0_E0)getTemplateParameters().get("refreshParent") != null) {
      ((_FunctionTypes._void_P0_E0)getTemplateParameters().get("refreshParent")).invoke();
    }
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("importShortcutsDialog", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("importShortcutsDialog", new Object[]{})).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  public void save() {
    // Reads the upload from the "uploadedFile" labeled input as a DiskFileItem; validate handles
    // the null case when nothing was chosen.
    currentFile = (DiskFileItem)ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("uploadedFile", new Object[]{})).getWidgetId(), DiskFileItem.class);
    currentShortcuts = validate(currentFile);
    // A null result means validate has already queued an error popup, so nothing else happens and
    // the dialog stays open.
    if(currentShortcuts != null) {
      if(isEmpty(currentShortcuts.getTitle())) {
        // An empty title is derived from the file name. ".json" is removed, a space goes before
        // each capital letter, and the result is trimmed. For example, "MyKeymap.json" becomes
        // "MyKeymap", then " My Keymap", then "My Keymap".
        currentShortcuts.setTitle(currentFile.getName().replace(".json", "").replaceAll("[A-Z]", " $0").trim());
      }
      // A title equal to the default shortcuts entity's title is replaced by the localized
      // "Modified Default" text.
      if(nullSafeEquals(currentShortcuts.getTitle(), PrimitiveAssociationSemantics.get(SuppliedShortcuts.getDefaults(), "title", String.class, null))) {
        currentShortcuts.setTitle(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.Modified_Default", new Object[]{}));
      }
      // Looks up the first ShortcutsJSON whose "data" link points to a PersistentFile with this
      // file name, and separately the first whose title equals the chosen title; either may be
      // null.
      Entity withSameFileName = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new LinksEqualDecorator("data", new PropertyEqual("name", currentFile.getName()), "PersistentFile")));
      Entity withSameTitle = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("title", currentShortcuts.getTitle())));
      // A mutable holder, because the anonymous builder below reads the message; an empty value
      // means no confirmation is needed.
      final Wrappers._T<String> confirmation = new Wrappers._T<String>("");
      // Because && binds tighter than ||, the first message is chosen in two cases: a same-name
      // file exists with the same title, or no same-name file exists but one with the same title
      // does. For example, a stored "a.json" titled "Foo" and an upload "a.json" titled "Foo" give
      // the plain re-import prompt.
      if(!EntityOperations.equals(withSameFileName, null) && nullSafeEqualsTitle(PrimitiveAssociationSemantics.get(withSameFileName, "title", String.class, null), currentShortcuts.getTitle()) || EntityOperations.equals(withSameFileName, null) && !EntityOperations.equals(withSameTitle, null)) {
        confirmation.value = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.You_are_about_to_re-import_layout_{0}_Continue", new Object[]{currentShortcuts.getTitle()});
      } else if(!EntityOperations.equals(withSameFileName, null) && !nullSafeEqualsFileTitle(PrimitiveAssociationSemantics.get(withSameFileName, "title", String.class, null), currentShortcuts.getTitle())) {
        confirmation.value = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("ImportShortcutsDialog.You_are_about_to_re-import_layout_{0}_as_{1}_Old_data_will_be_removed_Continue", new Object[]{PrimitiveAssociationSemantics.get(withSameFileName, "title", String.class, null), currentShortcuts.getTitle()});
      }
      // With a message, the browser shows window.confirm and, only if the user accepts, calls the
      // uploadAndClose event. The fields set above must still be in place when that later request
      // arrives. With no message, the upload is installed at once.
      if(isNotEmpty(confirmation.value)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var text = \"");
            builderContext.append(JsStringUtil.stringLiteral(confirmation.value));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(text)) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_uploadAndClose")));
            builderContext.append("\", {});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      } else {
        uploadAndClose();
      }
    }
  }

  /**
   * Discards unflushed changes in the current transient session, then hides the dialog widget and
   * unloads this template. currentFile and currentShortcuts are left as they are.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("importShortcutsDialog", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("importShortcutsDialog", new Object[]{})).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * True for null or a zero-length string; a string of only spaces counts as not empty.
   */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Returns true when both arguments are null. When only the first is null it returns false;
   * otherwise it uses the first argument's equals. The two variants below use the same logic.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean nullSafeEqualsTitle(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean nullSafeEqualsFileTitle(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * The exact negation of isEmpty: true only for a non-null string with at least one character.
   */
  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}
