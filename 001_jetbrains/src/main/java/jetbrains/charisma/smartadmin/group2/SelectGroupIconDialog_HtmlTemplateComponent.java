/*
 * Renders and drives a dialog that picks an icon for a group held in a GroupData object: a file
 * input, a preview child component registered as "ic", and Remove, OK and Cancel buttons. showDlg
 * stores the GroupData in the groupData field, which rendering, the event handlers and the save,
 * cancel and updateIcon methods all read, so showDlg has to run before any of them. A file change
 * or a save goes through updateIcon, which hands the uploaded file to UploadedFiles.update and
 * answers with a client script that either shows the Remove button or highlights the input with an
 * error. Removing, changing and saving each queue a refresh of the "ic" child so the preview
 * follows groupData. Cancel runs groupData.onCancel and then hides the dialog, while save updates
 * the icon, hides the dialog and calls groupData.onSave last.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.misc.UploadedFiles;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.IHtmlPanel;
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

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectGroupIconDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Group being edited, set only by showDlg; the rendered title, the Remove button's visibility,
   * the "ic" child's parameters and every handler read it, and the remove handler clears its icon
   * in place.
   */
  private GroupData groupData;

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentTemplateName, Map<String, Object> childTemplateParameters) {
    super(null, parentTemplateComponent, currentTemplateName, childTemplateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String currentTemplateName) {
    super(null, parentTemplateComponent, currentTemplateName);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String currentTemplateName, Map<String, Object> childTemplateParameters) {
    super(templateActionController, null, currentTemplateName, childTemplateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String currentTemplateName, Map<String, Object> childTemplateParameters) {
    super(templateActionController, parentTemplateComponent, currentTemplateName, childTemplateParameters);
  }

  /**
   * Without a template name given, the component registers under "SelectGroupIconDialog" with no
   * action controller and no parent.
   */
  public SelectGroupIconDialog_HtmlTemplateComponent(Map<String, Object> childTemplateParameters) {
    super(null, null, "SelectGroupIconDialog", childTemplateParameters);
  }

  public SelectGroupIconDialog_HtmlTemplateComponent() {
    super(null, null, "SelectGroupIconDialog");
  }

  /**
   * Binds the widget events "removeIcon" click and "addIcon" change, plus three named method-call
   * paths, so the client can reach cancel, save and updateIcon directly.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("removeIcon").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both the stored icon and any file uploaded in this dialog are dropped, so a later save
        // does not bring back a file picked earlier in the same dialog.
        groupData.icon = null;
        groupData.uploadedFile = null;
        // Hides the Remove button on the client instead of re-rendering the dialog, matching the
        // rule in renderTemplate that hides it while groupData.icon is null.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext1) {
            builderContext1.appendIndent();
            {
              builderContext1.appendIndent();
              builderContext1.append("$(cr.findGlobal(\"");
              builderContext1.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext1.getCurrentTemplateComponent(), "removeIcon"))));
              builderContext1.append("\", [])).hide();");
              builderContext1.appendNewLine();
              builderContext1.appendNewLine();
            }
          }
        }, false, SelectGroupIconDialog_HtmlTemplateComponent.this)));
        // The "ic" preview child is found in the children map under the ref name set during
        // rendering, and refreshing it redraws the preview with the now empty icon.
        Widget.addCommandResponseSafe((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectGroupIconDialog_HtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectGroupIconDialog_HtmlTemplateComponent.this).get("ic"))));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("addIcon").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads and applies the newly chosen file first, so the preview refresh that follows
        // already shows the new icon, or the old one if the upload was rejected.
        updateIcon();
        Widget.addCommandResponseSafe((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectGroupIconDialog_HtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(SelectGroupIconDialog_HtmlTemplateComponent.this).get("ic"))));
      }
    }));
    // Path-based handlers let a client call such as methodCall_save reach the public method of the
    // same name without a widget event.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_updateIcon")) {
      public void handle() {
        updateIcon();
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> renderingParameters, final TBuilderContext builderContext) {
    // The refresh element id comes from ParameterUtil for "id", with the dialog's full labeled
    // input name as the fallback, and the same value is reused as the outer div's id below.
    String tmp_refreshElementId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addGroupIconDlg"));
    this.setRefreshElementId(tmp_refreshElementId);
    // When tryRenderHidden returns true, it has handled this render itself, so none of the dialog
    // markup is written.
    if (this.tryRenderHidden(renderingParameters, builderContext, tmp_refreshElementId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addGroupIconDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped before being written, and it is the same
    // element that showDlg, cancel and save later show or hide.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addGroupIconDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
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
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeAddAttachmentDlg"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeAddAttachmentDlg"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialog-close\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupIconDialog.Add_an_Icon_for_{0}", builderContext, new Object[]{HtmlStringUtil.html(this.groupData.name)});
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // Handing the current groupData to the child as a parameter makes the preview and the
          // dialog work on the same object, so changes made by the handlers show up on the next
          // refresh of "ic".
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          childTemplateParameters.put("groupData", this.groupData);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "ic";
            // reuse the child component from the previous render if there is one
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              // A reused child keeps its component state but gets the fresh parameter map, so it
              // renders the groupData from the latest showDlg instead of the one it was first
              // built with.
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            // With no current component there is no parent to attach to, so the child is built
            // detached from any controller or parent.
            childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // "ic" is the key that the remove, change and save paths later use to fetch this child
          // from the children map and refresh it.
          childTemplateComponent.setRefName("ic");
          TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<label");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addIconLabel"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIconLabel"))));
          builderContext.append("\"");
          builderContext.append(" for=\"");
          // The label's for attribute uses the same id lookup as the file input below, so clicking
          // the label focuses that input.
          builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIcon")));
          builderContext.append("\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupIconDialog.Select_file", builderContext);
          builderContext.append("</label>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<input type=\"file\"");
          builderContext.append(" name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIcon"))));
          builderContext.append("\"");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addIcon"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIcon"))));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-input\"");
          builderContext.append("/>");
          builderContext.appendNewLine();
          // Registers the file input under the component so its posted value can be read back
          // later; updateIcon fetches it with getLabeledInputValue as a DiskFileItem.
          builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addIcon"), true), false);
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-descr\">");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupIconDialog.You_can_upload_a_JPG_GIF_PNG_or_ICO_file_It_will_be_automatically_resized_to_16x16_pixels", builderContext);
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"jt-panel\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-panel-content\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("removeIcon"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("removeIcon"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn ring-btn_danger yt-btn_right\"");
            builderContext.append(" style=\"float: left;");
            // The Remove button is written on every render but hidden while there is no icon; the
            // removeIcon handler and updateIcon then hide or show it on the client without a full
            // re-render.
            if (EntityOperations.equals(this.groupData.icon, null)) {
              builderContext.append("display: none");
            }
            builderContext.append("\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectGroupIconDialog.Remove_Icon", builderContext);
            builderContext.append("</button>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("OkButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("OkButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
            builderContext.append("</button>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<button");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("CancelButton"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("CancelButton"))));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-button ring-btn\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
            builderContext.append("</button>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same "ic" child as renderTemplate, reusing an old child when there is one, without
   * writing any markup; the two paths should stay in step, since the handlers look the child up by
   * its name.
   */
  protected void doBuildComponentTree(Map<String, Object> renderingParameters, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("groupData", this.groupData);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ic";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // Without a current component, the child is made with the parameters-only constructor and is
      // not attached to any parent.
      childTemplateComponent = new GroupIconContent_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Entry point for opening the dialog: the group is stored first, because the refresh that
   * follows renders the title, the Remove button and the "ic" child from groupData.
   */
  public void showDlg(final GroupData groupData) {
    this.groupData = groupData;
    // Responses are queued in order: re-render with the new group, load the template, then make
    // the dialog panel visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addGroupIconDlg")), IHtmlPanel.setVisible(getWidget(ParameterUtil.getParameterString("addGroupIconDlg")).getWidgetId(), true));
  }

  /**
   * Runs the group's own cancel callback before queuing the response that hides the dialog;
   * groupData keeps any icon changes made by the handlers, since cancel does not undo them.
   */
  public void cancel() {
    groupData.onCancel();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addGroupIconDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("addGroupIconDlg")).getWidgetId(), false));
  }

  /**
   * updateIcon runs first so a file still in the input is applied, then the dialog is hidden and
   * the preview refreshed, and onSave comes last so it sees the final icon.
   */
  public void save() {
    updateIcon();
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addGroupIconDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("addGroupIconDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic"), HtmlTemplate.refresh(((GroupIconContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic"))));
    groupData.onSave();
  }

  /**
   * Pulls the posted file for the "addIcon" widget as a DiskFileItem and lets UploadedFiles.update
   * apply it to groupData; its boolean result chooses which client script is sent back.
   */
  public void updateIcon() {
    // The two 16 arguments go to UploadedFiles.update together with the group and the file; a true
    // result takes the first branch.
    if (UploadedFiles.update(groupData, (DiskFileItem) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("addIcon")).getWidgetId(), DiskFileItem.class), 16, 16)) {
      // On success, the Remove button is shown through a script that finds the widget by its
      // escaped id, since the group now has an icon to remove.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext2) {
          builderContext2.appendIndent();
          {
            builderContext2.appendIndent();
            builderContext2.append("$(cr.findGlobal(\"");
            builderContext2.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext2.getCurrentTemplateComponent(), "removeIcon"))));
            builderContext2.append("\", [])).show();");
            builderContext2.appendNewLine();
            builderContext2.appendNewLine();
          }
        }
      }, false, this)));
    } else {
      // On failure, groupData is not changed here, and the file input is highlighted with the
      // localized message that the uploaded file is not an image, escaped as a JavaScript string
      // literal.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          {
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "addIcon"))));
            builderContext.append("\", []).highlight(\"");
            builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SelectGroupIconDialog.Uploaded_file_is_not_an_image")));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }
      }, false, this)));
    }
  }
}
