/*
 * Renders a test-message control for the current user and sends a test email or Jabber message on
 * demand. onEnter fills a TestMessageMonitor with the user's email and Jabber account and derives
 * the dialog title and prefilled address from the emailMode flag. renderTemplate reads that
 * monitor and the notificationsConfig bean to show a disabled label, a clickable link or an
 * in-progress spinner, followed by the recipient dialog. Clicking a link runs update, which
 * refreshes the component, shows the dialog and focuses its input. The sendTestMessage event
 * dispatches to sendTestEmail or sendTestJabber, and each path ends in finish, which clears the
 * in-progress flag, shows a message and refreshes again.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.WebLocalScope;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component named "TestMessage" whose state lives in the monitor and the two derived
 * strings, all set up in onEnter and read during rendering.
 */
public class TestMessage_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Holds the test addresses and the mail and Jabber in-progress flags; created in onEnter, so
   * rendering and sending depend on onEnter having run first.
   */
  private TestMessageMonitor monitor;
  /**
   * Localized dialog heading chosen by emailMode in updateDialogSettings; used as the panel title
   * and inserted into the field description.
   */
  private String currentDialogTitle;
  /**
   * Address prefilled into the testAccount input, taken from the monitor when updateDialogSettings
   * runs and not recomputed by update or the send methods.
   */
  private String currentTestAccount;

  /**
   * Each constructor delegates to TemplateComponent and passes null for whichever of the action
   * controller or the parent it is not given.
   */
  public TestMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestMessage_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestMessage_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no name supplied, the template name defaults to "TestMessage"; the parameter map, when
   * given, is what onEnter and the send methods read.
   */
  public TestMessage_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestMessage", templateParameters);
  }

  public TestMessage_HtmlTemplateComponent() {
    super(null, null, "TestMessage");
  }

  /**
   * Registers three handlers. A click on either link only opens the dialog through update; the
   * methodCall_sendTestMessage event reads the "__param__to" string parameter and passes it to
   * sendTestMessage as the recipient.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("testEmailLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestMessage_HtmlTemplateComponent.this.update();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("testJabberLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TestMessage_HtmlTemplateComponent.this.update();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_sendTestMessage")) {
      public void handle() {
        // The recipient comes from the event parameter rather than from currentTestAccount, so
        // whatever is in the request at the time of the call is used.
        TestMessage_HtmlTemplateComponent.this.sendTestMessage((String)ControllerOperations.getEventParameter("__param__to", String.class));

      }
    });
  }

  /**
   * Sets up state before the first render. The two mode flags default to false because
   * renderTemplate, updateDialogSettings and sendTestMessage cast them to Boolean and unbox them,
   * which would throw on a null value.
   */
  protected void onEnter() {
    if(getTemplateParameters().get("emailMode") == null) {
      getTemplateParameters().put("emailMode", false);
    }
    if(getTemplateParameters().get("jabberMode") == null) {
      getTemplateParameters().put("jabberMode", false);
    }
    // The monitor must be filled before updateDialogSettings, which reads its test mail or Jabber
    // account to set currentTestAccount.
    monitor = new TestMessageMonitor();
    // The starting test addresses are the current resident's stored "email" and
    // "jabberAccountName" properties.
    monitor.setTestMail((String)PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "email", String.class, null));
    monitor.setTestJabberAccount((String)PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "jabberAccountName", String.class, null));
    updateDialogSettings();
  }

  /**
   * Writes the component's HTML into builderContext. The outer div is always written, and its
   * contents appear only when emailMode or jabberMode is true.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from ParameterUtil for "id", given the labeled input name of
    // testMessage. It is set as the refresh element id before the hidden check, so that id is
    // recorded even when tryRenderHidden handles this render.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testMessage"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing more is written by this method.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testMessage"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testMessage"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here has a matching decreaseIndent further down. The outer one pairs
    // with the decrease before the final closing div, so adding markup means keeping these pairs
    // balanced or later output will be indented wrongly.
    builderContext.increaseIndent();
    // If neither mode is on, only the empty outer div is written. If both are on, the email branch
    // below wins because it is tested first.
    if(((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailMode")) || ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("jabberMode"))) {
      // Email mode. Otherwise jabberMode must be true here, so the else branch renders the Jabber
      // control.
      if((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("emailMode")) {
        // With SMTP disabled in notificationsConfig, the plain span with a "disabled" tooltip is
        // written instead of a link, so no click event can open the dialog.
        if((Boolean)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "enableSmtp", Boolean.class, null)) {
          // While mailTestOn is in effect, which is from sendTestEmail until finish, a label and a
          // 12-by-12 loader image replace the link, so a second click can't start another send.
          if(monitor.isMailTestInProgress()) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"control-link\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.send_email")));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
            builderContext.append("\"");
            builderContext.append(" width=\"");
            builderContext.append(HtmlStringUtil.html(12));
            builderContext.append("\"");
            builderContext.append(" height=\"");
            builderContext.append(HtmlStringUtil.html(12));
            builderContext.append("\"");
            builderContext.append(" alt=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.sending")));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Test_email_is_sending", builderContext)));
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testEmailLink"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testEmailLink"))));
            builderContext.append("\"");
            builderContext.append(" class=\"control-link\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.send_email")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.disabled")));
          builderContext.append("\"");
          builderContext.append(" class=\"control-link\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.send_email")));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      } else {
        // Same three-way choice as the email branch, driven by enableJabber and the monitor's
        // Jabber in-progress flag. For example, with jabberMode true, enableJabber true and no
        // test running, the testJabberLink anchor is written and then the dialog.
        if((Boolean)PrimitiveAssociationSemantics.get((Entity)ServiceLocator.getBean("notificationsConfig"), "enableJabber", Boolean.class, null)) {
          if(monitor.isJabberTestInProgress()) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"control-link\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.send_jabber")));
            builderContext.append("</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
            builderContext.append("\"");
            builderContext.append(" width=\"");
            builderContext.append(HtmlStringUtil.html(12));
            builderContext.append("\"");
            builderContext.append(" height=\"");
            builderContext.append(HtmlStringUtil.html(12));
            builderContext.append("\"");
            builderContext.append(" alt=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.sending")));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            // This title message, unlike the plain labels, receives builderContext as an extra
            // argument.
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Test_jabber_message_is_sending", builderContext)));
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabberLink"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabberLink"))));
            builderContext.append("\"");
            builderContext.append(" class=\"control-link\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.send_jabber")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.disabled")));
          builderContext.append("\"");
          builderContext.append(" class=\"control-link\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("notifications.send_jabber")));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }
      // The recipient dialog markup is written whenever a mode is on; update makes it visible
      // through HtmlDialog.setVisible after a link click.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("recepientAddressDlg"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("recepientAddressDlg"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel jt-dialog\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // An empty anchor inside the dialog tools, written next to the close link.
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
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeRecepientAddressLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeRecepientAddressLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-dialog-close\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.append("&nbsp;");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-title\">");
      // The title is HTML-escaped here and again where it is passed into the field description
      // message.
      builderContext.append(HtmlStringUtil.html(currentDialogTitle));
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
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testAccountLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccountLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute uses the raw ParameterUtil id of testAccount without
      // HtmlStringUtil.html, while the input's own id attribute goes through checkId and escaping.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount")));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      // The input's form name is derived from the labeled input name of testAccount through
      // ParameterUtil.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testAccount"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input test-account-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // currentTestAccount is registered as the input's value, and what registerInputValue returns
      // is escaped and written as the value attribute. For example, in email mode this is the
      // user's stored email until onEnter runs again.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(currentTestAccount), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testAccount"), true), false)));
      builderContext.append("\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestMessage.{email_or_jabber}_where_test_message_will_be_sent", builderContext, HtmlStringUtil.html(currentDialogTitle));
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
      // The Send and Cancel buttons get ids and cn references but no handlers in this class;
      // sending arrives as the methodCall_sendTestMessage event.
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestMessage.Send", builderContext);
      builderContext.append("</button>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<button");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelButton"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelButton"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button ring-btn\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestMessage.Cancel", builderContext);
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
    // Closes the outer div opened at the top of renderTemplate, in both the empty and the full
    // case.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Picks the dialog title and the prefilled address by emailMode. For example, with emailMode
   * true the title is the localized "Email address" and the address is the monitor's test mail;
   * with it false, the Jabber heading and account are used even if jabberMode is also false.
   */
  private void updateDialogSettings() {
    currentDialogTitle = ((Boolean)getTemplateParameters().get("emailMode")) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Email_address") : ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Jabber_account");
    currentTestAccount = ((Boolean)getTemplateParameters().get("emailMode")) ? monitor.getTestMail() : monitor.getTestJabberAccount();
  }

  /**
   * Called on a link click. The component refresh is queued first, then commands to show the
   * recepientAddressDlg widget and focus the testAccount widget, each found through
   * ParameterUtil.getParameterString.
   */
  private void update() {
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("recepientAddressDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("recepientAddressDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
  }

  /**
   * Dispatches only on emailMode: any call with emailMode false goes to the Jabber path, whatever
   * jabberMode holds.
   */
  public void sendTestMessage(String to) {
    if((Boolean)getTemplateParameters().get("emailMode")) {
      sendTestEmail(to);
    } else {
      sendTestJabber(to);
    }
  }

  /**
   * Stores the address, marks the mail test as running and queues a refresh so the spinner is
   * shown. Every outcome then goes through finish with email set to true, which clears the flag.
   * The exception is an exception other than IllegalArgumentException, which leaves this method.
   */
  private void sendTestEmail(final String email) {
    // The new address replaces the monitor's test mail, but currentTestAccount isn't updated from
    // it.
    this.monitor.setTestMail(email);
    this.monitor.mailTestOn();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // A missing subject or body renderer ends the test at once with a localized error, and no
    // builder or service is used.
    if((_FunctionTypes._return_P0_E0)getTemplateParameters().get("subjectRenderer") == null) {
      finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.No_email_subject"), false, true);
    } else if((_FunctionTypes._return_P0_E0)getTemplateParameters().get("bodyRenderer") == null) {
      finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.No_email_body"), false, true);
    } else {
      try {
        // Both renderers run here in the request, before sending, and their results are cast to
        // String. An IllegalArgumentException from them is caught below and reported like a send
        // failure.
        String finalSubject = (String)((_FunctionTypes._return_P0_E0)getTemplateParameters().get("subjectRenderer")).invoke();
        String finalBody = (String)((_FunctionTypes._return_P0_E0)getTemplateParameters().get("bodyRenderer")).invoke();
        // the send callbacks restore the request's bean container before touching the component
        final BeanContainer beanContainer = WebLocalScope.getContainer();
        // The adapter's ok and error call the MailSendAdapter base behavior first and then report
        // through finish.
        MailMessageBuilder builder = new MailMessageBuilder(new MailSendAdapter() {
          public void ok(String[] recipients) {
            super.ok(recipients);
            try {
              // The container is set only around the finish call and removed in finally, so it is
              // cleared even if finish throws.
              WebLocalScope.setLocalBeanContainer(beanContainer);
              TestMessage_HtmlTemplateComponent.this.finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Email_has_been_sent"), true, true);
            } finally {
              WebLocalScope.removeLocalBeanContainer();
            }
          }

          public void error(Exception exception) {
            super.error(exception);
            try {
              WebLocalScope.setLocalBeanContainer(beanContainer);
              // The error text is built from the localized template, the target address and the
              // exception's message.
              TestMessage_HtmlTemplateComponent.this.finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Can_t_send_email_to_{email}_{error}", email, exception.getMessage()), false, true);
            } finally {
              WebLocalScope.removeLocalBeanContainer();
            }
          }
        });
        // The service comes from the "mailingService" bean, and the single recipient is the
        // address received from the event.
        builder.setService((MailingService)ServiceLocator.getBean("mailingService"));        builder.addTo(email, null);
        String __body__ = finalBody;
        builder.setText(__body__, true);
        builder.setSubject(finalSubject);
        // The outcome reaches the user through the adapter's ok or error callback.
        builder.send();
      } catch (IllegalArgumentException iae) {
        // The exception's message is shown directly as the error, and the mail flag is cleared
        // through finish.
        finish(iae.getMessage(), false, true);
      }
    }
  }

  /**
   * Same flow as sendTestEmail but for Jabber: only the body renderer is required, no subject is
   * set, and every finish call passes false so the Jabber flag is the one cleared.
   */
  private void sendTestJabber(final String jabberAccountName) {
    this.monitor.setTestJabberAccount(jabberAccountName);
    this.monitor.jabberTestOn();
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    if((_FunctionTypes._return_P0_E0)getTemplateParameters().get("bodyRenderer") == null) {
      // Without a body renderer the test ends immediately with a localized error.
      finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.No_jabber_message_body"), false, false);
    } else {
      try {
        String body = (String)((_FunctionTypes._return_P0_E0)getTemplateParameters().get("bodyRenderer")).invoke();
        // The current bean container is captured for the callbacks, as on the email path.
        final BeanContainer beanContainer = WebLocalScope.getContainer();
        // Callbacks call the JabberSendAdapter base methods first, then report through finish with
        // the container temporarily set.
        JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
          public void ok(String[] recipients) {
            super.ok(recipients);
            try {
              WebLocalScope.setLocalBeanContainer(beanContainer);
              TestMessage_HtmlTemplateComponent.this.finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Jabber_message_has_been_sent"), true, false);
            } finally {
              WebLocalScope.removeLocalBeanContainer();
            }
          }

          public void error(Exception exception) {
            super.error(exception);
            try {
              WebLocalScope.setLocalBeanContainer(beanContainer);
              // The failure message includes the target account and the exception's message.
              TestMessage_HtmlTemplateComponent.this.finish(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("TestMessage.Can_t_send_jabber_message_to_{jabber}_{error}", jabberAccountName, exception.getMessage()), false, false);
            } finally {
              WebLocalScope.removeLocalBeanContainer();
            }
          }
        });
        // The service comes from the "jabberService" bean; the account from the event is the only
        // recipient.
        builder.setService((JabberService)ServiceLocator.getBean("jabberService"));        builder.addTo(jabberAccountName, null);
        String __body__ = body;
        builder.setText(__body__, true);
        builder.send();
      } catch (IllegalArgumentException iae) {
        // An IllegalArgumentException from the renderer or the builder becomes the shown error
        // text.
        finish(iae.getMessage(), false, false);
      }
    }
  }

  /**
   * Ends a test run. The email argument selects which in-progress flag to clear, succes selects an
   * info or error message, and the final refresh makes renderTemplate show the link again instead
   * of the spinner.
   */
  private void finish(String msg, boolean succes, boolean email) {
    if(email) {
      this.monitor.mailTestOff();
    } else {
      this.monitor.jabberTestOff();
    }
    if(succes) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessageDefault(this, msg));
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, msg));
    }
    // The refresh is queued after the message so the re-render reads the flag already cleared
    // above.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
