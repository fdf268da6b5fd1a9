/*
 * Builds and drives a confirmation dialog that is shown before an edited form is closed. show
 * stores the user's current "do not ask again" setting and queues commands to load the template,
 * make the dialog visible and, if asked, focus the Close button. renderTemplate writes the panel,
 * and its check box starts from that stored setting. Clicks on Close and Cancel reach confirm and
 * cancel through the handlers bound in initEventHandlers. Both methods hide and unload the dialog
 * before they call the owner's callback, so the owner decides what closing means.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Asks whether an edit form with changes may be closed. Close passes the "do not ask again" choice to
 * the "confirmClose" callback; Cancel hands the focus back through "returnFocus".
 */
public class ConfirmCloseDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The user's current "do not ask again" choice; it presets the check box.
   */
  private boolean noCloseConfirm;

  /**
   * The constructors differ only in which of the action controller and the parent component they
   * pass up. The ones without a template name use "ConfirmCloseDialog".
   */
  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ConfirmCloseDialog", templateParameters);
  }

  public ConfirmCloseDialog_HtmlTemplateComponent() {
    super(null, null, "ConfirmCloseDialog");
  }

  protected void initEventHandlers() {
    // The widget names here ("closeForm", "cancelClose") are the same names that renderTemplate
    // passes to getRefPath for the buttons' cn attributes, so a rename must change both places
    // together.
    addEventHandler(new TemplateEventHandler(getWidget("closeForm").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ConfirmCloseDialog_HtmlTemplateComponent.this.confirm();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelClose").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ConfirmCloseDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter if there is one, and otherwise the full labeled name of
    // "confirmDlg". It is registered as the refresh element, and the outer div below takes its id
    // from the same default, so refreshes target that div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method stops before it writes any dialog markup.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    // The question text comes from the "textConfirmation" template parameter and is HTML-escaped.
    // That parameter must hold a String, or the cast fails.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("textConfirmation"))));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("doNotShow"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("doNotShow"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("doNotShow"))));
    builderContext.append("\"");
    builderContext.append(" type=\"checkbox\"");
    // The box gets a checked attribute only when InputUtil.toBoolean is true for the value that
    // registerInputValue returns. The value registered is noCloseConfirm, so the box shows the
    // setting last passed to show.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(noCloseConfirm), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("doNotShow"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.append("<label for=\"");
    // The label's for attribute uses the same "id" lookup and default as the check box id, so a
    // click on "Do not ask again" toggles the box.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("doNotShow")));
    builderContext.append("\">Do not ask again</label></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeForm"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Close</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelClose"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelClose"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public void confirm() {
    // The "doNotShow" input is read as a Boolean, and a null result is passed to the callback as
    // false.
    Boolean doNotShow = (Boolean) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("doNotShow")).getWidgetId(), Boolean.class);
    // The commands to hide and unload the dialog are queued before the callback runs, so any
    // commands the callback adds come after them. "confirmClose" must hold a one-argument callback
    // that accepts a Boolean.
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("confirmDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    ((_FunctionTypes._void_P1_E0<? super Boolean>) getTemplateParameters().get("confirmClose")).invoke(doNotShow != null && doNotShow);
  }

  public void cancel() {
    // This is the same teardown as confirm, but the check box is never read, so Cancel passes
    // nothing about "do not ask again" to the owner. The "returnFocus" callback runs last so the
    // owner can put focus back where it was.
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("confirmDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("returnFocus")).invoke();
  }

  /**
   * Opens the dialog for the user; focus moves to the Close button when focus is true.
   */
  public void show(Entity user, boolean noCloseConfirm, boolean focus) {
    // The field is set before the load command is queued, so the render that fills the check box
    // reads the new value.
    this.noCloseConfirm = noCloseConfirm;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog is made visible only after the load command has been queued, so the element it
    // refers to is loaded first.
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("confirmDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDlg")).getWidgetId(), true));
    // The focus command targets the Close button and is queued last, after the dialog has been
    // made visible.
    if (focus) {
      Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("closeForm")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("closeForm")).getWidgetId()));
    }
  }
}
