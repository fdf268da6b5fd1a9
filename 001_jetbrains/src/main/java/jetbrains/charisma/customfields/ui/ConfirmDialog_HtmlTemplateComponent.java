/*
 * Renders a modal confirmation or alert dialog as HTML and routes its button clicks to
 * caller-supplied callbacks. A caller opens it with confirm(...) or alert(...), which go through
 * show(...); show stores the title, message, alert flag and callbacks in fields, writes the button
 * labels into the template parameters, and queues refresh, load and make-visible responses.
 * renderTemplate later reads those fields and labels to build the markup, leaving out the OK
 * button in alert mode. The client events "methodCall_confirm" and "methodCall_cancel" reach
 * confirm() and cancel(), which run the stored callback and then hide(), so show must run before
 * either event can do its work.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ConfirmDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Dialog state shared between show(), renderTemplate and the event handlers; it holds whatever
   * the latest show() call stored, so a second show() replaces the callbacks of the first.
   */
  private _FunctionTypes._void_P0_E0 onConfirm;
  private _FunctionTypes._void_P0_E0 onCancel;
  private String title;
  private String messageHtml;
  private boolean alert;

  public ConfirmDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ConfirmDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ConfirmDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ConfirmDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no template name given, the component uses "ConfirmDialog" and has neither an action
   * controller nor a parent component.
   */
  public ConfirmDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ConfirmDialog", templateParameters);
  }

  public ConfirmDialog_HtmlTemplateComponent() {
    super(null, null, "ConfirmDialog");
  }

  @Override
  protected void initEventHandlers() {
    // Each event path is built from its name by getEventPath, and each handler only calls the
    // matching no-argument method, so the callback logic lives in confirm() and cancel().
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_confirm")) {
      @Override
      public void handle() {
        ConfirmDialog_HtmlTemplateComponent.this.confirm();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        ConfirmDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is the full labeled input name of
    // "confirmDialog". It also becomes the refresh element id, so a refresh replaces this outer
    // div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled the output, nothing below is written for
    // this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("confirmDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is placed in the attribute; the
    // same pattern repeats for every element that carries a cn reference.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("confirmDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel selectWorkflowDlg jt-dialog\"");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDlg"))));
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
    // The title is escaped, so any markup in it is shown as text.
    builderContext.append(HtmlStringUtil.html(title));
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
    // messageHtml is appended as given, not escaped, so it is emitted as markup inside the
    // centered body div.
    builderContext.append(messageHtml);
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
    // In alert mode the OK button is left out, and the dismiss button below becomes the only
    // control.
    if (!(alert)) {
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
      // The current template component is cast to this class so the private label getter runs on
      // the component being rendered.
      builderContext.append(HtmlStringUtil.html(((ConfirmDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getConfirmLabel()));
      builderContext.append("</button>");
      builderContext.appendNewLine();
    }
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
    builderContext.append(HtmlStringUtil.html(((ConfirmDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDismissLabel()));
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
   * Re-reads the stored labels and passes them back, so show() writes the same values again. If
   * "confirmLabel" is absent it stays null, and rendering then falls back to the localized
   * "General.OK". No cancel callback is kept.
   */
  public void confirm(String title, String messageHtml, _FunctionTypes._void_P0_E0 onConfirm) {
    this.show(title, messageHtml, onConfirm, false, (String) this.getTemplateParameters().get("confirmLabel"), (String) this.getTemplateParameters().get("dismissLabel"));
  }

  /**
   * Same as the three-argument form, but cancel() will invoke onCancel before hiding the dialog.
   */
  public void confirm(String title, String messageHtml, _FunctionTypes._void_P0_E0 onConfirm, _FunctionTypes._void_P0_E0 onCancel) {
    this.show(title, messageHtml, onConfirm, onCancel, false, (String) this.getTemplateParameters().get("confirmLabel"), (String) this.getTemplateParameters().get("dismissLabel"));
  }

  /**
   * An alert's only button is the dismiss button, which getDismissLabel() labels with the localized
   * "General.OK"; the stored labels stay for a later confirmation. onConfirm stays null.
   */
  public void alert(String title, String messageHtml) {
    this.show(title, messageHtml, null, true, (String) this.getTemplateParameters().get("confirmLabel"), (String) this.getTemplateParameters().get("dismissLabel"));
  }

  /**
   * Overload for callers that have no cancel callback; onCancel is stored as null.
   */
  private void show(String title, String messageHtml, _FunctionTypes._void_P0_E0 onConfirm, boolean alert, String confirmLabel, String dismissLabel) {
    show(title, messageHtml, onConfirm, null, alert, confirmLabel, dismissLabel);
  }

  private void show(String title, String messageHtml, _FunctionTypes._void_P0_E0 onConfirm, _FunctionTypes._void_P0_E0 onCancel, boolean alert, String confirmLabel, String dismissLabel) {
    // The labels go into the template parameters because getConfirmLabel and getDismissLabel read
    // them there while rendering.
    this.getTemplateParameters().put("dismissLabel", dismissLabel);
    this.getTemplateParameters().put("confirmLabel", confirmLabel);

    this.alert = alert;
    this.title = title;
    this.messageHtml = messageHtml;
    this.onConfirm = onConfirm;
    this.onCancel = onCancel;

    // Three responses are queued in order: re-render this component with the new fields, load it,
    // and then make the dialog widget named by the "confirmDialog" parameter visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDialog")).getWidgetId(), true));
  }

  /**
   * The callback runs before hide(), so if it throws, the hide responses are never queued.
   */
  public void confirm() {
    this.onConfirm.invoke();
    this.hide();
  }

  /**
   * onCancel is null after the three-argument confirm and after alert, so the null check lets
   * cancel() just close the dialog in those cases.
   */
  public void cancel() {
    if (this.onCancel != null) {
      this.onCancel.invoke();
    }
    this.hide();
  }

  /**
   * Does the reverse of show(): it first makes the "confirmDialog" widget invisible and then
   * unloads this component.
   */
  public void hide() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("confirmDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("confirmDialog")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  private String getConfirmLabel() {
    // A non-null "confirmLabel" parameter wins, for example "Delete". When the parameter is null,
    // the localized "General.OK" message is used.
    return this.getTemplateParameters().get("confirmLabel") != null ? (String) this.getTemplateParameters().get("confirmLabel") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK");
  }

  /**
   * An alert reads the localized "General.OK". Otherwise a non-null "dismissLabel" parameter wins,
   * or the localized "General.Cancel" is used.
   */
  private String getDismissLabel() {
    return this.alert ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK") : this.getTemplateParameters().get("dismissLabel") != null ? (String) this.getTemplateParameters().get("dismissLabel") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel");
  }
}
