/*
 * Renders a dialog for the JetPass service credentials and handles its two events. show stores the
 * callback and queues refresh, load, make-visible and a focus script. After that, submit and
 * cancel arrive through the event paths registered in initEventHandlers. submit writes the
 * settings entity, flushes the session, runs the callback and hides the dialog, while cancel only
 * hides it. The only state kept between calls is onSet. The render code and the event methods find
 * their elements through shared labels such as credentialsDialog, serviceIdText and
 * serviceSecretText.
 */
package jetbrains.youtrack.jetpass.settings;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog that edits the "serviceId" and "secret" fields of the "jetpassSettings" entity. It is
 * rendered as nested divs and driven by the submit and cancel events.
 */
public class JetpassServiceCredentialsDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback run after a successful submit. It stays null until show() is called, so submit()
   * checks it before invoking.
   */
  private _FunctionTypes._void_P0_E0 onSet;

  /**
   * The framework constructors each forward their controller, parent, template id and parameters
   * unchanged, passing null for whichever one is absent.
   */
  public JetpassServiceCredentialsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameterValues) {
    super(null, parentTemplateComponent, templateId, parameterValues);
  }

  public JetpassServiceCredentialsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId) {
    super(null, parentTemplateComponent, templateId);
  }

  public JetpassServiceCredentialsDialog_HtmlTemplateComponent(TemplateActionController controller, String templateId, Map<String, Object> parameterValues) {
    super(controller, null, templateId, parameterValues);
  }

  public JetpassServiceCredentialsDialog_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameterValues) {
    super(controller, parentTemplateComponent, templateId, parameterValues);
  }

  public JetpassServiceCredentialsDialog_HtmlTemplateComponent(Map<String, Object> parameterValues) {
    // With no controller or parent, the template id falls back to "JetpassServiceCredentialsDialog".
    super(null, null, "JetpassServiceCredentialsDialog", parameterValues);
  }

  /**
   * Same as the map-only constructor, but without template parameters.
   */
  public JetpassServiceCredentialsDialog_HtmlTemplateComponent() {
    super(null, null, "JetpassServiceCredentialsDialog");
  }

  /**
   * Both handlers only forward to submit and cancel, so all the behaviour lives in those public
   * methods, which can also be called directly.
   */
  @Override
  protected void initEventHandlers() {
    // These event paths map client-side submit and cancel calls to the methods below. Renaming
    // them breaks that routing.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        submit();
      }
    });

    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        cancel();
      }
    });
  }

  /**
   * Writes the dialog markup, indenting each nested element one level deeper than its parent. The
   * labels used here, credentialsDialog, serviceIdText and serviceSecretText, are the same strings
   * that show, submit and cancel pass to getWidget, so renaming one in only one place breaks the
   * lookup.
   */
  @Override
  protected void renderTemplate(Map<String, Object> $hb_context$, TBuilderContext $hb_sb$) {
    // The outer div's id doubles as the refresh target, so refreshing this component re-renders
    // the whole dialog.
    String $hb_fid$ = ParameterUtil.getParameterString("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("credentialsDialog")});
    this.setRefreshElementId($hb_fid$);
    // When the framework renders the component hidden here, no markup below is produced.
    if (this.tryRenderHidden($hb_context$, $hb_sb$, $hb_fid$)) {
      return;
    }
    // The outer dialog element. Everything below is nested inside this div, and the final append
    // of the method closes it.
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div");

    // Every named element gets the same attribute sequence, keyed by its label: cn from
    // getRefPath, the template-param attributes, and an HTML-escaped id from checkId.
    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("credentialsDialog"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    // Must resolve to the same id as the refresh element set above, or refresh will not find the
    // dialog.
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("credentialsDialog")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-panel jt-dialog\"");

    $hb_sb$.append(">");
    $hb_sb$.appendNewLine();
    // Every increaseIndent below is matched by a decreaseIndent before its closing tag. The run at
    // the end of the method unwinds four levels: content, panel, south and the outer div.
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-tools\">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    // An empty anchor whose javascript:void(0) href does nothing on click. Only its cn, id and
    // class set it apart.
    $hb_sb$.append("<a");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("getFocus"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-dialod-focus\"");

    $hb_sb$.append(" href=\"javascript:void(0)\"></a>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    // The close anchor renders a non-breaking space, so it has content to show.
    $hb_sb$.append("<a");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("closeDlg"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("closeDlg")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-dialog-close\"");

    $hb_sb$.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    // The title text is a static literal, so it needs no escaping.
    $hb_sb$.append("<div class=\"jt-panel-title\">Set YouTrack Service Credentials</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    // The body wrapper. The centered div inside it is forced to full width and holds both
    // label-input pairs.
    $hb_sb$.append("<div class=\"jt-bl-wrapper\">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");

    $hb_sb$.append(">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<label");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("serviceIdTextLabel"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceIdTextLabel")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" for=\"");
    // The "for" value must equal the input id produced at the id attribute below, or clicking the
    // label will not focus the field.
    $hb_sb$.append(ParameterUtil.getParameterString("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceIdText")}));
    $hb_sb$.append("\">Service ID</label>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<input");

    // Built from the same serviceIdText label as the id and the label's for value, so the name, id
    // and label target all come from one labeled name.
    $hb_sb$.append(" name=\"");
    $hb_sb$.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect($hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceIdText"), new Object[0])));
    $hb_sb$.append("\"");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("serviceIdText"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    // The id goes through checkId and HTML escaping, while the label's for value above comes from
    // getParameterString without escaping. Both start from the same labeled name.
    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceIdText")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-input ring-credential-field\"");

    $hb_sb$.append(" type=\"text\" value=\"");
    // The field is prefilled from the stored serviceId. The posted value for the same input name
    // is passed alongside it, so a re-render after a post can keep what the user typed.
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("jetpassSettings"), "serviceId", String.class, null)), ParameterUtil.getParameterStringWithPost($hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceIdText"), true, new Object[0]), false)));
    $hb_sb$.append("\"/>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-fieldset-descr\">Id of YouTrack service in JetPass</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");

    $hb_sb$.append(">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    // The second pair mirrors the first, with serviceSecretText in place of serviceIdText and
    // serviceSecretTextLabel as its label name.
    $hb_sb$.append("<label");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("serviceSecretTextLabel"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceSecretTextLabel")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" for=\"");
    // Same pairing rule as the Service ID label: this must match the secret input's id.
    $hb_sb$.append(ParameterUtil.getParameterString("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceSecretText")}));
    $hb_sb$.append("\">Service Secret</label>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<input");

    $hb_sb$.append(" name=\"");
    // Built from the serviceSecretText label, the same one submit passes to getWidget when it
    // reads the secret.
    $hb_sb$.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect($hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceSecretText"), new Object[0])));
    $hb_sb$.append("\"");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("serviceSecretText"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceSecretText")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-input ring-credential-field\"");

    $hb_sb$.append(" type=\"text\" value=\"");
    // No stored value is registered for the secret. The saved secret is therefore never written
    // into the page; only a posted value can appear here.
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost($hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("serviceSecretText"), true, new Object[0]), false)));
    $hb_sb$.append("\"/>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-fieldset-descr\">Secret of YouTrack service in JetPass</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    // The buttons sit in a right-aligned south panel, with Set rendered before Cancel.
    $hb_sb$.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div");

    $hb_sb$.append(" class=\"jt-panel\"");

    $hb_sb$.append(">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<div class=\"jt-panel-content\">");
    $hb_sb$.appendNewLine();
    $hb_sb$.increaseIndent();
    $hb_sb$.appendIndent();
    // Set and Cancel carry only cn, id and classes. No handler is written into this markup.
    $hb_sb$.append("<button");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("saveButton"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("saveButton")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-button ring-btn ring-btn_blue\"");

    $hb_sb$.append(">Set</button>");
    $hb_sb$.appendNewLine();
    $hb_sb$.appendIndent();
    $hb_sb$.append("<button");

    $hb_sb$.append(" cn=\"");
    $hb_sb$.append($hb_sb$.getCurrentTemplateComponent().getRefPath("cancelButton"));
    $hb_sb$.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes($hb_sb$);

    $hb_sb$.append(" id=\"");
    $hb_sb$.append(HtmlStringUtil.html($hb_sb$.checkId("id", new Object[]{$hb_sb$.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton")})));
    $hb_sb$.append("\"");

    $hb_sb$.append(" class=\"jt-button ring-btn\"");

    $hb_sb$.append(">Cancel</button>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
    // Closes the outer dialog div opened at the start, returning the indent to where rendering
    // began.
    $hb_sb$.decreaseIndent();
    $hb_sb$.appendIndent();
    $hb_sb$.append("</div>");
    $hb_sb$.appendNewLine();
  }

  /**
   * Keeps the callback for the next submit, then queues the client commands in order. Refresh
   * first, so the fields reflect the current settings. Then load, then show the dialog, and only
   * then focus the first field, because an element that is still hidden cannot take focus.
   */
  public void show(_FunctionTypes._void_P0_E0 onSet) {
    // Replaces any earlier callback, so only the onSet from the most recent show runs on submit.
    this.onSet = onSet;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // The dialog widget is looked up by the credentialsDialog label, the same label that named the
    // outer div, so setVisible targets that div.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("credentialsDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("credentialsDialog", new Object[0])).getWidgetId(), true));
    // The focus script is built as text by ContentBuilder and queued as a single eval response
    // after the other commands. It looks up the serviceIdText widget and calls focus on it.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext $hb_sb$) {
        $hb_sb$.appendIndent();
        $hb_sb$.appendIndent();
        // The widget id goes through stringLiteral so it is embedded as an escaped JS string, not
        // raw text.
        $hb_sb$.append("cr.findGlobal(\"");
        $hb_sb$.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget($hb_sb$.getCurrentTemplateComponent(), "serviceIdText"))));
        $hb_sb$.append("\", []).focus();");
        $hb_sb$.appendNewLine();
        $hb_sb$.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Writes both fields from the posted inputs, overwriting the stored values. An empty secret
   * field keeps the old secret.
   */
  public void submit() {
    // Reads the settings bean on every submit instead of keeping a reference in a field.
    Entity settings = (Entity) ServiceLocator.getBean("jetpassSettings");
    // serviceId is set from whatever the input holds, including an empty value. This differs from
    // the secret below.
    PrimitiveAssociationSemantics.set(settings, "serviceId", (Comparable) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("serviceIdText", new Object[0])).getWidgetId(), String.class), String.class);
    String secret = (String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("serviceSecretText", new Object[0])).getWidgetId(), String.class);
    // For example, a posted secret of "" or null leaves the stored secret untouched, while any
    // non-empty string, even a single space, replaces it.
    if (secret != null && secret.length() > 0) {
      PrimitiveAssociationSemantics.set(settings, "secret", (Comparable) secret, String.class);
    }
    // Flush before the callback, so onSet sees the new credentials already persisted.
    DnqUtils.getCurrentTransientSession().flush();
    // The dialog is hidden only after onSet returns. If the callback throws, the hide command is
    // never queued and the dialog stays open.
    if (this.onSet != null) {
      // When show was never called, onSet is null and submit goes straight to hiding the dialog.
      this.onSet.invoke();
    }
    // Uses the same credentialsDialog lookup and setVisible call as show and cancel, here with
    // false.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("credentialsDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("credentialsDialog", new Object[0])).getWidgetId(), false));
  }

  /**
   * Only hides the dialog. Nothing is written to the settings and onSet is not called.
   */
  public void cancel() {
    // The same hide command as at the end of submit, but without a flush or any write.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("credentialsDialog", new Object[0])), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("credentialsDialog", new Object[0])).getWidgetId(), false));
  }
}
