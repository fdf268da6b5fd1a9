/*
 * Renders a modal dialog for trying an LDAP login and handles its test action. renderTemplate
 * writes the markup: a focus anchor, a localized title, login and password fields, a hidden
 * messageDiv, and Test and Close buttons. show queues a refresh, a load and a script that makes
 * the dialog visible and focuses the login field. A click on "test", or the "methodCall_test"
 * event path, runs test. test validates both fields, binds to LDAP with the entity stored by
 * onEnter, queries the user and writes the outcome into messageDiv in green or red. test reads
 * ldapServerSettings, so onEnter must have run before it.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import jetbrains.charisma.ldap.main.LdapAuthenticationModule;
import jetbrains.charisma.ldap.main.UserInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TestLdapSettingsDialog_HtmlTemplateComponent extends TemplateComponent {
  protected static Log log = LogFactory.getLog(TestLdapSettingsDialog_HtmlTemplateComponent.class);
  /**
   * Settings entity taken from the "ldapServerSettings" bean in onEnter. test reads its "url",
   * "formatDN" and "loginQuery" properties, and the field stays null until onEnter has run.
   */
  private Entity ldapServerSettings;

  /**
   * Nested under a parent component with no action controller. The constructors below differ only
   * in which of controller, parent and parameters they pass on.
   */
  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateComponent aParentTemplateComponent, String aNestedTemplateName, Map<String, Object> aTemplateParameters) {
    super(null, aParentTemplateComponent, aNestedTemplateName, aTemplateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateComponent aParentTemplateComponent, String aNestedTemplateName) {
    super(null, aParentTemplateComponent, aNestedTemplateName);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateActionController aTemplateActionController, String aNestedTemplateName, Map<String, Object> aTemplateParameters) {
    super(aTemplateActionController, null, aNestedTemplateName, aTemplateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent(TemplateActionController aTemplateActionController, TemplateComponent aParentTemplateComponent, String aNestedTemplateName, Map<String, Object> aTemplateParameters) {
    super(aTemplateActionController, aParentTemplateComponent, aNestedTemplateName, aTemplateParameters);
  }

  /**
   * The two parentless constructors fall back to the fixed template name "TestLdapSettingsDialog".
   */
  public TestLdapSettingsDialog_HtmlTemplateComponent(Map<String, Object> aTemplateParameters) {
    super(null, null, "TestLdapSettingsDialog", aTemplateParameters);
  }

  public TestLdapSettingsDialog_HtmlTemplateComponent() {
    super(null, null, "TestLdapSettingsDialog");
  }

  /**
   * Two separate routes lead to the same test method: the browser click event of the "test"
   * widget, and a direct event path "methodCall_test" that fires without any widget.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("test").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestLdapSettingsDialog_HtmlTemplateComponent.this.test();
      }
    }));

    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_test")) {
      public void handle() {
        TestLdapSettingsDialog_HtmlTemplateComponent.this.test();
      }
    });
  }

  protected void onEnter() {
    {
      // The bean is looked up again on each entry, so test uses the settings object that was
      // current when the component was last entered.
      ldapServerSettings = (Entity) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("ldapServerSettings");
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is built from the "id" parameter and the full labeled name of
    // "testLdapSettingsDlg". It is registered as the refresh target before the hidden check, so it
    // is set even when nothing is rendered.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testLdapSettingsDlg"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, this method writes no markup at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Every increaseIndent below is matched by a decreaseIndent when its tag closes. Adding or
    // removing a tag without keeping that pairing shifts the indentation of all later output.
    builderContext.appendIndent();

    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testLdapSettingsDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped after checkId. Each widget below (getFocus, loginLabel, login,
    // passwordLabel, password, test, done) repeats this cn/attributes/id pattern under its own
    // label.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testLdapSettingsDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    // The tools bar holds only an empty anchor with the "getFocus" ref path.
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
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();


    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestLdapSettingsDialog.Test_LDAP_login", builderContext);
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

    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's "for" target is derived the same way as the login input's id, so the two stay
    // linked when labels are prefixed.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("Connection.Login")));
    builderContext.append("</label>");
    builderContext.appendNewLine();


    builderContext.appendIndent();

    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The field shows the posted login, passed through registerInputValue and HTML-escaped before
    // it is placed into the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();


    builderContext.appendIndent();

    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();

    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("Connection.Password")));
    builderContext.append("</label>");
    builderContext.appendNewLine();


    builderContext.appendIndent();

    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Same as the login field, except the registered value also passes through wrapPasswordValue
    // before escaping.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    // This fixed, unscoped id is what test's scripts select with "#messageDiv". Renaming it here
    // without changing those selectors stops results from appearing.
    builderContext.append("<div id=\"messageDiv\" style=\"display: none;margin-left: 1em\"></div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();

    builderContext.append("");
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

    builderContext.appendIndent();

    // Its click event is the one bound to test in initEventHandlers.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("test"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("test"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("Connection.Test")));
    builderContext.append("</button>");
    builderContext.appendNewLine();


    builderContext.appendIndent();

    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("done"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("done"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("General.Close")));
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

    // These closing divs unwind the panel-content, panel, south and outer dialog levels in reverse
    // order of opening.
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Public entry point; it only delegates to the private show.
   */
  public void showDlg() {
    this.show();
  }

  private void show() {
    // Order matters: the refresh and load responses are queued before the script, because the
    // script locates the dialog and login widgets by id in the page.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.appendIndent();

        builderContext.append("cr.findGlobal(\"");
        // The widget id is escaped as a JavaScript string literal before being embedded in the
        // findGlobal call.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "testLdapSettingsDlg"))));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();


        builderContext.appendIndent();

        // Focus is attempted only when the login widget can be found, so the script does not fail
        // if that widget is absent.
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

  private void test() {
    // Wrapped so the anonymous builders can read it. It is set by either failed field check and by
    // any caught exception, and later picks the message colour.
    final Wrappers._boolean err = new Wrappers._boolean(false);


    // Both fields are checked without returning early, so one click can highlight login and
    // password together. For example, with login "" and password "x" only the login gets
    // highlighted, and err becomes true.
    if (isLoginEmpty((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class))) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();

          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("TestLdapSettingsDialog.Login_required")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));

      err.value = true;
    }
    if (isPasswordEmpty((String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class))) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();

          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
          builderContext.append("\", []).highlight(\"");
          builderContext.append(JsStringUtil.stringLiteral(((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("TestLdapSettingsDialog.Password_required")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));

      err.value = true;
    }

    // If either field was empty, no LDAP call is made and messageDiv is left as it was.
    if (err.value == true) {
      return;
    }


    // Starts as null so that the finally block closes only a context that ldapLogin actually
    // returned.
    DirContext ctx = null;
    final Wrappers._T<String> message = new Wrappers._T<String>(null);
    try {
      String login = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class);
      // Binds with the settings' url and formatDN, using the login exactly as typed.
      ctx = LdapAuthenticationModule.ldapLogin((String) PrimitiveAssociationSemantics.get(this.ldapServerSettings, "url", String.class, null), (String) PrimitiveAssociationSemantics.get(this.ldapServerSettings, "formatDN", String.class, null), login, (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), String.class));
      // The lookup uses the login after removeLoginPrefix, while the bind above used the
      // unmodified value.
      UserInfo info = LdapAuthenticationModule.getUserInfo(ctx, (String) PrimitiveAssociationSemantics.get(this.ldapServerSettings, "loginQuery", String.class, null), LdapAuthenticationModule.removeLoginPrefix(login));

      // The success text is filled with the user's full name and the first of their email
      // addresses.
      message.value = ((Localizer) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("localizer")).localizedMsg("TestLdapSettingsDialog_TemplateController.Successfuly_connected_to_LDAP_Full_name_{0}_email_{1}", info.fullName(), Sequence.fromIterable(info.emails()).first());

    } catch (NamingException e) {
      // Naming failures are both shown to the user and logged at warn level with the stack trace.
      message.value = e.getMessage();
      if (log.isWarnEnabled()) {
        log.warn("LDAP error while testing connection: ", e);
      }
      err.value = true;
    } catch (RuntimeException e) {
      // Other runtime failures are shown but not logged. If such an exception has no message,
      // message stays null and the branch below hides messageDiv instead of showing red text.
      message.value = e.getMessage();
      err.value = true;
    } finally {
      // Runs on every path, including the failure paths. Errors from close are swallowed so they
      // cannot replace the result already computed.
      if (ctx != null) {
        try {
          ctx.close();
        } catch (Exception e) {
          // failures on closing the test connection are ignored
        }
      }
    }

    // A non-empty message is displayed. Success from the try block is green, and any caught
    // exception is red, because err was set there.
    if (isNotEmpty(message.value)) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();

          builderContext.append("$(\"#messageDiv\").show();");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("$(\"#messageDiv\").text(\"");
          // The text is escaped as a JavaScript literal and set through jQuery text, so the
          // message is inserted as plain text rather than parsed as HTML.
          builderContext.append(JsStringUtil.stringLiteral(message.value));
          builderContext.append("\");");
          builderContext.appendNewLine();

          builderContext.appendIndent();
          builderContext.append("$(\"#messageDiv\").css(\"color\", \"");
          builderContext.append(JsStringUtil.stringLiteral((err.value ? "red" : "green")));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));

    } else {
      // Reached when message is null or empty, which clears any earlier result.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {

          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(\"#messageDiv\").hide();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));

    }
  }

  public static boolean isLoginEmpty(String text) {
    return text == null || text.length() == 0;
  }

  public static boolean isPasswordEmpty(String text) {
    return text == null || text.length() == 0;
  }

  /**
   * Used to decide whether messageDiv is shown. For example, null gives false, "" gives false and
   * "ok" gives true.
   */
  public static boolean isNotEmpty(String text) {
    return text != null && text.length() > 0;
  }
}
