/*
 * Renders a dialog that collects a login and password, checks them against the authentication
 * module's REST client, and shows the outcome. `showDlg` clears the previous result and calls
 * `show`. `show` queues a refresh and a load of this component, then a client script that makes
 * the dialog visible and focuses the login input. `renderTemplate` writes the form and binds both
 * inputs through `BoundValue` populators, which copy submitted values into the `login` and
 * `password` fields. `test` reads those fields and stores its outcome in `message` and `error`. It
 * then calls `show` again, so the refreshed markup displays the result.
 */
package jetbrains.youtrack.jba.ui;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.jba.main.JbaAuthenticationModule;
import jetbrains.youtrack.jba.main.JbaUser;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TestJbaSettingsDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Result text rendered under the inputs; null or empty suppresses the result block entirely.
   */
  private String message;
  /**
   * Chooses the colour of the result text: true renders red, false renders green.
   */
  private boolean error;
  /**
   * Filled by the login input's populator from the submitted value, and read by `test`.
   */
  private String login;
  /**
   * Filled by the password input's populator, and passed unchanged to the REST login call in
   * `test`.
   */
  private String password;

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "TestJbaSettingsDialog" with neither a controller nor a parent
   * component; the factory's no-argument `create` goes through the sibling constructor below.
   */
  public TestJbaSettingsDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestJbaSettingsDialog", templateParameters);
  }

  public TestJbaSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "TestJbaSettingsDialog");
  }

  /**
   * Registers two routes into `test`: the click event of the widget named "test" and the
   * "methodCall_test" event path. The "done" button rendered below gets no handler here.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("test").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestJbaSettingsDialog_HtmlTemplateComponent.this.test();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_test")) {
      public void handle() {
        TestJbaSettingsDialog_HtmlTemplateComponent.this.test();
      }
    });
  }

  /**
   * Emits the whole dialog markup into `builderContext` with indentation tracking. The element id
   * is the "id" template parameter, falling back to the labelled input name of
   * "testJbaSettingsDlg". It is registered as the refresh element, so a later
   * `HtmlTemplate.refresh` replaces exactly this element.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJbaSettingsDlg"));
    setRefreshElementId(id);
    // When `tryRenderHidden` reports that it handled this render, nothing further is written for
    // this call.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJbaSettingsDlg"));
    builderContext.append("\"");
    // Adds any template-parameter attributes right after the `cn` reference path; each widget
    // below repeats this same cn/params/id sequence.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    // The id is resolved through `checkId` against the same fallback name and HTML-escaped, so a
    // caller-supplied id cannot break out of the attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJbaSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-panel jt-dialog");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor whose `javascript:void(0)` href keeps it focusable without navigating when
    // activated.
    builderContext.append("<a");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-dialod-focus");
    builderContext.append("\"");
    builderContext.append(" href=");
    builderContext.append("\"");
    builderContext.append("javascript:void(0)");
    builderContext.append("\"");
    builderContext.append("></a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestJbaSettingsDialog.Test_JetBrains_Accounts_login", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=");
    builderContext.append("\"");
    builderContext.append("width: 100%");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=");
    builderContext.append("\"");
    // The label's `for` uses the "id" parameter with the login input's labelled name as fallback,
    // so it points at that input unless an explicit id is supplied.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestJbaSettingsDialog.Login", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=");
    builderContext.append("\"");
    // The input name comes from the posted-parameter naming for "login", HTML-escaped; this is the
    // key under which the browser submits the value back.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-input");
    builderContext.append("\"");
    builderContext.append(" type=");
    builderContext.append("\"");
    builderContext.append("text");
    builderContext.append("\"");
    builderContext.append(" value=");
    builderContext.append("\"");
    // The current `login` field is wrapped in a `BoundValue` and registered with this component.
    // The text written to `value` comes from `registerInputValue`, which is given the posted
    // parameter string for "login" and is then HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(login, new ValuePopulator() {

      // Called with the bound value once it carries a submitted parameter. The raw `BoundValue` is
      // cast to its `String` form and the parameter value is copied into the `login` field that
      // `test` reads.
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        TestJbaSettingsDialog_HtmlTemplateComponent.this.login = __bv.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=");
    builderContext.append("\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestJbaSettingsDialog.Password", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=");
    builderContext.append("\"");
    // Same naming scheme as the login input, so the submitted password arrives under its own
    // labelled name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-input");
    builderContext.append("\"");
    builderContext.append(" type=");
    builderContext.append("\"");
    builderContext.append("password");
    builderContext.append("\"");
    builderContext.append(" value=");
    builderContext.append("\"");
    // Same binding as the login input, except the registered value passes through
    // `ParameterUtil.wrapPasswordValue` before HTML escaping, so the password field's value
    // attribute is not written the way the login value is.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(password, new ValuePopulator() {

      // Copies the submitted password into the `password` field; `test` treats null or "" as
      // missing.
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = (BoundValue<String>)_bv;
        TestJbaSettingsDialog_HtmlTemplateComponent.this.password = __bv.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Only a non-null, non-empty message produces this block; right after `showDlg` the message is
    // null, so the dialog opens with no result line.
    if (isNotEmpty_aiyynh_a0a0s0d0p0f0c0b(message)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" style=");
      builderContext.append("\"");
      builderContext.append("color: ");
      // For example, after a rejected login `error` is true, so the style reads "color:
      // red;display: inline;margin-left: 1em".
      builderContext.append(error ? "red" : "green");
      builderContext.append(";display: inline;margin-left: 1em");
      builderContext.append("\"");
      builderContext.append(">");
      // Escaped because the text can be an exception message from the REST call, not only
      // localized text.
      builderContext.append(HtmlStringUtil.html(message));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=");
    builderContext.append("\"");
    builderContext.append("text-align: right");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-panel");
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Its widget name "test" matches the click handler registered in `initEventHandlers`, which is
    // what ties this button to the `test` method.
    builderContext.append("<button");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("test"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("test"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-button ring-btn ring-btn_blue");
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestJbaSettingsDialog.Test_Login", builderContext, new Object[0]);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Rendered with the "done" widget name; no event handler for it is registered in this class.
    builderContext.append("<button");
    builderContext.append(" cn=");
    builderContext.append("\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("done"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=");
    builderContext.append("\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("done"))));
    builderContext.append("\"");
    builderContext.append(" class=");
    builderContext.append("\"");
    builderContext.append("jt-button ring-btn");
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestJbaSettingsDialog.Done", builderContext, new Object[0]);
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
   * Resets the result state so a reopened dialog shows no stale outcome; `login` and `password`
   * keep their last bound values.
   */
  public void showDlg() {
    message = null;
    error = false;
    show();
  }

  /**
   * Queues three responses in order: a refresh that re-renders the markup from the current fields,
   * a load of this template, and then a script. The script runs after the first two, so the markup
   * it targets has already been refreshed.
   */
  private void show() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // make the dialog visible and focus the login field on the client
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id of the dialog is escaped as a JavaScript string literal before it is
        // placed inside the emitted double quotes.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testJbaSettingsDlg"))));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The emitted script looks up the login widget first and focuses it only if the lookup
        // returns something, so a missing input does not stop the script.
        builderContext.append("if (cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
        builderContext.append("\", [])) {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
        builderContext.append("\", []).focus();");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Validates both fields independently, so if both are empty two highlight scripts are queued in
   * one response. The login call is then skipped. On that path `show` is not called, so the dialog
   * is not refreshed and the previous message stays.
   */
  private void test() {
    boolean err = false;
    String m;
    // Treats null or "" as missing; the login value is not trimmed, so a value of only spaces
    // passes this check.
    if (isEmpty_aiyynh_a0b0e(this.login)) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
          builderContext.append("\", []).highlight(\"");
          // The localized "required" text is escaped as a JavaScript literal because it is placed
          // inside the emitted highlight call.
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestJbaSettingsDialog.Login_required", new Object[0])));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      err = true;
    }
    if (isEmpty_aiyynh_a0c0e(password)) {
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestJbaSettingsDialog.Password_required", new Object[0])));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      err = true;
    }
    // Any failed validation stops here, before the authentication module is contacted.
    if (err) {
      return;
    }
    try {
      String login = this.login;
      // A null `JbaUser` means the credentials were rejected. A `RuntimeException` from the bean
      // lookup or the REST call is caught below instead of escaping the event handler.
      JbaUser jbaUser = ((JbaAuthenticationModule)ServiceLocator.getBean("jbaAuthenticationModule")).getRest().login(login, password);
      // On success, `m` gets the localized success text and `err` stays false, so the result
      // renders green.
      if (jbaUser != null) {
        m = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestJbaSettingsDialog_TemplateController.Successfuly_logged_in_with_JetBrains_Accounts", new Object[0]);
      } else {
        m = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestJbaSettingsDialog_TemplateController.Failed_to_log_in_with_JetBrains_Accounts", new Object[0]);
        // Rejected credentials are shown as a red, localized failure message.
        err = true;
      }
    } catch (RuntimeException e) {
      // The exception text becomes the message. If `getMessage` returns null, `message` is null
      // and the result block is not rendered even though `error` is true.
      m = e.getMessage();
      err = true;
    }
    // Both fields are stored before `show` because the refresh it queues renders from them.
    message = m;
    error = err;
    show();
  }

  /**
   * Returns true only for a non-null string of length 1 or more; `renderTemplate` uses it to
   * decide whether to write the result block.
   */
  public static boolean isNotEmpty_aiyynh_a0a0s0d0p0f0c0b(String value) {
    return (value != null) && value.length() > 0;
  }

  /**
   * Null-safe emptiness check used for the login field; "" and null both return true.
   */
  public static boolean isEmpty_aiyynh_a0b0e(String value) {
    return (value == null) || value.length() == 0;
  }

  /**
   * Same check as above, used for the password field.
   */
  public static boolean isEmpty_aiyynh_a0c0e(String value) {
    return (value == null) || value.length() == 0;
  }
}
