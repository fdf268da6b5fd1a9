/*
 * Shows, checks, stores and tests the Jabber notification settings through one HTML form
 * component. onEnter creates a per-component TestMessageMonitor and calls reset(), which copies
 * the stored values from the shared notificationsConfig entity into the fields. renderTemplate
 * writes the form and registers a bound value for each input, and each populator writes posted
 * input back into the matching field. Click handlers fill in defaults when Jabber is switched on
 * and validate the fields before opening the test-recipient dialog. A method-call event runs
 * sendTestJabber, which saves the fields, picks a sender and reports success or failure later
 * through callbacks that refresh the form.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.user.profile.TestMessageMonitor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.notifications.runtime.spring.JabberMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.JabberSendAdapter;
import jetbrains.mps.webr.notifications.runtime.spring.JabberService;
import jetbrains.mps.webr.notifications.runtime.spring.JabberServiceImpl;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationComponentType;
import jetbrains.youtrack.notifications.controller.NotificationTemplateRenderer;
import jetbrains.youtrack.notifications.main.TestNotification;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.WebLocalScope;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Each field mirrors one input of the form. reset() loads the fields from notificationsConfig and
 * save() writes them back, so those two methods and the populators in renderTemplate must stay in
 * step when a setting is added.
 */
public class Jabber_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Master switch. When false, renderTemplate emits only the checkbox, check() accepts the form
   * without looking at anything else, and doBuildComponentTree builds no test dialog.
   */
  private boolean enableJabber;
  private String jabberServer;
  /**
   * Primitive int, so a port that was never entered reads as 0. The click handler and check() both
   * treat zero or negative values as missing.
   */
  private int jabberPort;
  private String jabberLogin;
  private String jabberPassword;
  /**
   * Rendered only when not hosted, inside a block hidden with display:none. check() never
   * validates it, and isJabberSettingsChanged compares it only when the stored value is non-empty.
   */
  private String jabberServiceName;
  /**
   * Rendered and saved like the other settings, but never validated and never taken into account
   * when isJabberSettingsChanged decides which sender to use.
   */
  private boolean enableJabberBot;
  /**
   * Per-component monitor created in onEnter, used here only to hold the test account name offered
   * by the dialog. The in-progress flag that the template shows is read from the separate
   * "testMessageMonitor" bean instead.
   */
  private TestMessageMonitor monitor;

  /**
   * Every constructor only forwards to TemplateComponent. A missing action controller or parent is
   * passed on as null.
   */
  public Jabber_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Jabber_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Jabber_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Jabber_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The last two constructors set the template name to "Jabber" and leave both the controller and
   * the parent null.
   */
  public Jabber_HtmlTemplateComponent(final Map<String,Object> templateParameters) {
    super(null, null, "Jabber", templateParameters);
  }

  public Jabber_HtmlTemplateComponent() {
    super(null, null, "Jabber");
  }

  /**
   * Registers three handlers: a click on the enable checkbox, a click on the test button, and a
   * method-call event carrying the recipient account name.
   */
  protected void initEventHandlers() {
    // Handles the enable checkbox click. The handler reads enableJabber as the component holds it
    // when the handler runs, so the defaults below apply only when the switch is on.
    addEventHandler(new TemplateEventHandler(getWidget("enableJabber").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (enableJabber) {
          // Defaults are filled in only when a value is missing, so a server or port the user
          // already typed is kept. For example, a fresh config with server null and port 0 becomes
          // "talk.google.com" on port 5222.
          if (jabberServer == null) {
            jabberServer = "talk.google.com";
          }
          if (jabberPort <= 0) {
            jabberPort = 5222;
          }
        }
        // A refresh is required because renderTemplate emits the server, login and other fields
        // only while enableJabber is true. Without it, toggling the checkbox would not show or
        // hide them.
        Widget.addCommandResponseSafe(Jabber_HtmlTemplateComponent.this, HtmlTemplate.refresh(Jabber_HtmlTemplateComponent.this));
      }
    }));
    // Handles the test button click. The dialog opens only after check() passes, and check() has
    // already highlighted the first missing field when it fails.
    addEventHandler(new TemplateEventHandler(getWidget("testJabberLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!check()){
          return;
        }
        ((RecipientDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Jabber_HtmlTemplateComponent.this).get("testJabberDlg")).show(monitor.getTestJabberAccount());
        // Moves the browser focus to the dialog's testAccount input, so the recipient can be typed
        // at once.
        Widget.addCommandResponseSafe(((RecipientDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Jabber_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("testAccount")), HtmlTextComponent.focus(((RecipientDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(Jabber_HtmlTemplateComponent.this).get("testJabberDlg")).getWidget(ParameterUtil.getParameterString("testAccount")).getWidgetId()));
      }
    }));
    // Reads the "__param__jabberAccountName" event parameter as a String and passes it on as the
    // test recipient.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_sendTestJabber")) {
      public void handle() {
        sendTestJabber((String)ControllerOperations.<String>getEventParameter("__param__jabberAccountName", String.class));
      }
    });
  }

  /**
   * The monitor must be created before reset(), because reset() calls
   * monitor.setTestJabberAccount. Swapping these two lines would dereference a null monitor.
   */
  protected void onEnter() {
    monitor = new TestMessageMonitor();
    reset();
  }

  /**
   * The element id defaults to this component's full labeled input name for "jabber" unless an
   * "id" parameter overrides it. It is recorded as the refresh element id, and rendering stops
   * early when tryRenderHidden reports that it has handled the output.
   */
  protected void renderTemplate(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer div carrying the component's cn reference path and id. Each later increaseIndent is
    // matched by a decreaseIndent before the matching closing tag, so the indentation returns to
    // its starting level at the end.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabber"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabber"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<fieldset class=\"jt-fieldset\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The enable checkbox always renders, whatever the switch is set to, so Jabber can be turned
    // on again from an off state.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"><input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabber"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue pairs the current field value with a populator that writes the posted
    // value back into enableJabber. The returned value decides whether the checked attribute is
    // written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).enableJabber, new ValuePopulator() {
      public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
        // Casts through getCurrentTemplateComponent rather than using this, so the value lands on
        // whichever component the provider reports as current.
        BoundValue<Boolean> _bv2 = (BoundValue<Boolean>)_bv;
        ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).enableJabber = _bv2.<Boolean>getParameterValue(boolean.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/><label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The label's class combines an id taken from InlineClassIdMap with the fixed class
    // admin-settings-title.
    builderContext.append(InlineClassIdMap.getInstance().getId("Jabber_lixsow_a1a0a0b0a0a0a0a0a0a0"));
    builderContext.append(" admin-settings-title\"");
    builderContext.append(" for=\"");
    // The for attribute uses the same id lookup as the checkbox's id attribute, so clicking the
    // label toggles the checkbox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabber")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_Notifications", builderContext);
    builderContext.append("</label></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Everything up to the closing fieldset renders only while Jabber is on. This is why the
    // enable click handler has to refresh the component.
    if (enableJabber) {
      // The dialog's title and description are localized for every render and handed to the child
      // as template parameters.
      Map<String,Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Test_jabber", builderContext));
      childTemplateParameters.put("description", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Jabber_account_of_test_message_recepient", builderContext));
      TemplateComponent oldRoot = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // Reuses the testJabberDlg child from the previous render when one exists, replacing only
      // its parameters, so the dialog keeps its state across refreshes. Otherwise a new dialog is
      // created under the current component.
      if (oldRoot != null) {
        String childTemplateName = "testJabberDlg";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new RecipientDialog_HtmlTemplateComponent(oldRoot, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the dialog is built detached, with null controller, parent
        // and name.
        childTemplateComponent = new RecipientDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // The ref name "testJabberDlg" is the key the click handler uses to find this child through
      // getChildrenTemplateComponents.
      childTemplateComponent.setRefName("testJabberDlg");
      // Re-reads the current component and registers the dialog as its child under the dialog's
      // template name.
      if ((oldRoot = builderContext.getCurrentTemplateComponent()) != null) {
        oldRoot.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The dialog's markup is written inline, before the server field.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServerLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServerLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_server", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServer"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"))));
      builderContext.append("\"");
      // In hosted mode the server input is still rendered with its stored value but is disabled.
      if (ConfigurationUtil.isYoutrackHosted()) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" class=\"jt-input ring-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The server value is HTML-escaped after registration. The populator stores the posted
      // string back into jabberServer.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberServer, new ValuePopulator() {
        public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
          BoundValue<String> _bv2 = (BoundValue<String>)_bv;
          ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberServer = _bv2.<String>getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServer"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Port, advanced toggle, service name and password render only when not hosted. In hosted
      // mode their fields keep the values loaded by reset().
      if (!ConfigurationUtil.isYoutrackHosted()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPortLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPortLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_server_port", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPort"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input ring-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // The port is bound as an Integer and read back with int.class, so the posted text is
        // converted into the int field.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberPort, new ValuePopulator() {
          public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
            BoundValue<Integer> _bv2 = (BoundValue<Integer>)_bv;
            ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberPort = _bv2.<Integer>getParameterValue(int.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPort"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Visual separator between the required connection fields and the advanced block.
        builderContext.append("<div class=\"block-delimiter\"></div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-data\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // Anchor with a javascript:void(0) href, so clicking it never navigates the page.
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("advancedToggle"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("advancedToggle"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Advanced_settings", builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The service-name pair starts hidden with display:none.
        builderContext.append("<div class=\"jt-fieldset-pair\"");
        builderContext.append(" style=\"display: none\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServiceNameLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServiceNameLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServiceName")));
        builderContext.append("\">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_service_name", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServiceName"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberServiceName"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServiceName"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input ring-input\"");
        builderContext.append(" type=\"text\" value=\"");
        // Bound like the server input. An empty submission is stored as whatever the populator
        // converts it to, and check() does not reject it.
        builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberServiceName, new ValuePopulator() {
          public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
            BoundValue<String> _bv2 = (BoundValue<String>)_bv;
            ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberServiceName = _bv2.<String>getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberServiceName"), true), false)));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      // The login pair is always rendered while Jabber is on, but in hosted mode its input is
      // disabled, just like the server input.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLoginLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLoginLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_username", builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberLogin"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"))));
      builderContext.append("\"");
      if (ConfigurationUtil.isYoutrackHosted()) {
        builderContext.append(" disabled=\"true\"");
      }
      builderContext.append(" class=\"jt-input ring-input\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberLogin, new ValuePopulator() {
        public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
          BoundValue<String> _bv2 = (BoundValue<String>)_bv;
          ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberLogin = _bv2.<String>getParameterValue(String.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberLogin"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The password pair is rendered only when not hosted, as are the port and service-name pairs
      // above.
      if (!ConfigurationUtil.isYoutrackHosted()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPasswordLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPasswordLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword")));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_password", builderContext);
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jabberPassword"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input ring-input\"");
        builderContext.append(" type=\"password\" value=\"");
        // The bound password is passed through ParameterUtil.wrapPasswordValue before HTML
        // escaping, instead of being escaped directly like the other inputs.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberPassword, new ValuePopulator() {
          public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
            BoundValue<String> _bv2 = (BoundValue<String>)_bv;
            ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).jabberPassword = _bv2.<String>getParameterValue(String.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jabberPassword"), true), false))));
        builderContext.append("\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      // Container for the test control. Its content depends on whether a test is currently
      // running.
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabber"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabber"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-fieldset-descr\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The in-progress state comes from the shared "testMessageMonitor" bean, which
      // sendTestJabber switches on and its callbacks switch off. While it is on, a 12 by 12 loader
      // image replaces the button, so no second test can be started from this render.
      if (((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).isJabberTestInProgress()) {
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Send_test_jabber_message_in_progress", builderContext);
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
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Sending", builderContext)));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Test_jabber_message_is_sending", builderContext)));
        builderContext.append("\"");
        builderContext.append("/>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The button's ref path "testJabberLink" is the widget that the second click handler
        // listens to.
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testJabberLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testJabberLink"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button ring-btn\"");
        builderContext.append(">");
        ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Send_test_jabber_message", builderContext);
        builderContext.append("</button>");
        builderContext.appendNewLine();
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
      builderContext.append("<div class=\"jt-fieldset-data\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Jabber bot checkbox, bound to enableJabberBot in the same way as the enable checkbox.
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberBot"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberBot"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberBot"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"checkbox\"");
      if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).enableJabberBot, new ValuePopulator() {
        public void populate(final BoundValue _bv, final ITemplateComponentProvider builderContext) {
          BoundValue<Boolean> _bv2 = (BoundValue<Boolean>)_bv;
          ((Jabber_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).enableJabberBot = _bv2.<Boolean>getParameterValue(boolean.class);
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberBot"), true), false))) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enableJabberBotLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberBotLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enableJabberBot")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Enable_Jabber_Bot", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.Jabber_bot_gives_you_ability_to_apply_commands_to_issues_by_answering_Jabber_notifications_For_more_information_see_the_{documentation}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Applying+Commands+and+Search+Queries+via+Jabber"));
          builderContext.append("\">");
          ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Jabber.documentation", builderContext);
          builderContext.append("</a>");
        }
      });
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
    // Closes the fieldset, the wrapper div and the outer div, and undoes the three increaseIndent
    // calls made when they were opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</fieldset>");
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
   * Builds the testJabberDlg child without writing any HTML, using the same reuse-or-create rule
   * as renderTemplate. Unlike renderTemplate, it sets no ref name, and with no current component
   * it uses the dialog's parameters-only constructor.
   */
  protected void doBuildComponentTree(final Map<String,Object> rootMap, final TBuilderContext builderContext) {
    if (enableJabber) {
      TemplateComponent jabberTemplate, oldChild;
      Map<String,Object> jabberParameters = new StringHashMap();
      jabberParameters.put("title", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Test_jabber", builderContext));
      jabberParameters.put("description", ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Jabber_account_of_test_message_recepient", builderContext));
      TemplateComponent oldRoot = builderContext.getCurrentTemplateComponent();
      if (oldRoot != null) {
        String childTemplateName = "testJabberDlg";
        oldChild = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (oldChild != null) {
          jabberTemplate = oldChild;
          jabberTemplate.setTemplateParameters(jabberParameters);
        } else {
          jabberTemplate = new RecipientDialog_HtmlTemplateComponent(oldRoot, childTemplateName, jabberParameters);
        }
        // Registering the child here is what lets getChildrenTemplateComponents find the dialog
        // for the test click handler.
        oldRoot.addChildTemplateComponent(jabberTemplate.getTemplateName(), jabberTemplate);
      } else {
        jabberTemplate = new RecipientDialog_HtmlTemplateComponent(jabberParameters);
      }
      TemplateComponent.buildComponentTree(jabberTemplate, builderContext);
    }
  }
  /**
   * Validates server, port, login and password in that order, and stops at the first failure. Only
   * that one widget is highlighted with Errors.Required, and the method returns false. For
   * example, server "x" with port 0 highlights the port and leaves login and password unchecked.
   * When Jabber is off, it returns true without inspecting anything.
   */
  public boolean check() {
    if (enableJabber) {
      // Only null and the empty string count as empty, so a value of spaces passes.
      if (isEmpty_2zj7qm_a0a0a0e(jabberServer)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberServer")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberServer")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
        return false;
      }
  
      if (jabberPort <= 0) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberPort")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberPort")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
        return false;
      }
  
      if (isEmpty_2zj7qm_a0c0a0e(jabberLogin)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberLogin")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberLogin")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
        return false;
      }
  
      // The password is checked whether or not the form is hosted. In hosted mode no password
      // input is rendered, so the value tested is the one loaded by reset().
      if (isEmpty_2zj7qm_a0d0a0e(jabberPassword)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("jabberPassword")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("jabberPassword")).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.Required")));
        return false;
      }
    }
    return true;
  }
  /**
   * Loads every field from the notificationsConfig entity bean, overwriting any unsaved edits. The
   * test account comes from the current user's jabberAccountName. It needs the monitor that
   * onEnter creates first.
   */
  public void reset() {
    Entity nc = ((Entity)ServiceLocator.getBean("notificationsConfig"));
    enableJabber = PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null);
    jabberServer = PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null);
    jabberPort = PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null);
    jabberLogin = PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null);
    jabberPassword = PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null);
    jabberServiceName = PrimitiveAssociationSemantics.get(nc, "jabberServiceName", String.class, null);
    // Only the test account name comes from the current user's entity. Every other value is read
    // from the shared notificationsConfig.
    monitor.setTestJabberAccount(PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "jabberAccountName", String.class, null));
    enableJabberBot = PrimitiveAssociationSemantics.get(nc, "enableJabberBot", Boolean.class, null);
  }
  /**
   * Writes every field to notificationsConfig without calling check(). The template parameters
   * must contain a "baseUrlGetter" function, whose result is stored as baseUrl.
   */
  public void save() {
    Entity nc = ((Entity)ServiceLocator.getBean("notificationsConfig"));
    PrimitiveAssociationSemantics.set(nc, "jabberServer", jabberServer, String.class);
    PrimitiveAssociationSemantics.set(nc, "jabberPort", jabberPort, Integer.class);
    PrimitiveAssociationSemantics.set(nc, "jabberLogin", jabberLogin, String.class);
    PrimitiveAssociationSemantics.set(nc, "jabberPassword", jabberPassword, String.class);
    PrimitiveAssociationSemantics.set(nc, "jabberServiceName", jabberServiceName, String.class);
    // The template parameter "baseUrlGetter" is cast to a no-argument function returning a String
    // and invoked, so it has to be supplied with that type.
    PrimitiveAssociationSemantics.set(nc, "baseUrl", (String)((_FunctionTypes._return_P0_E0<? extends String>)getTemplateParameters().get("baseUrlGetter")).invoke(), String.class);
    PrimitiveAssociationSemantics.set(nc, "enableJabber", enableJabber, Boolean.class);
    PrimitiveAssociationSemantics.set(nc, "enableJabberBot", enableJabberBot, Boolean.class);
  }
  /**
   * Sends a test message to jabberAccountName and reports the outcome asynchronously through the
   * adapter callbacks, which refresh the form.
   */
  private void sendTestJabber(final String jabberAccountName) {
    // Must run before save(). Once save() has copied the fields into notificationsConfig, the
    // stored and edited values would match, and the fresh-sender branch would be missed.
    Boolean isJabberSettingsChanged = isJabberSettingsChanged();
    // Settings are persisted before the send, so they stay saved even if the test fails.
    save();
    Entity nc = ((Entity)ServiceLocator.getBean("notificationsConfig"));
    JabberService sender;
    // changed settings are tried out through a freshly configured service
    if (isJabberSettingsChanged) {
      // The new sender gets the shared taskExecutor bean, debug mode "false" and whatever
      // ConfigurationUtil.configureJabberSender applies. Only this branch's sender is later
      // cleared of its password by the callbacks.
      JabberServiceImpl jabberServiceImpl = new JabberServiceImpl();
      jabberServiceImpl.setTaskExecutor(((ThreadPoolTaskExecutor)ServiceLocator.getBean("taskExecutor")));
      jabberServiceImpl.setDebugMode("false");
      ConfigurationUtil.configureJabberSender(jabberServiceImpl);
      sender = jabberServiceImpl;
    } else {
      // When nothing relevant changed, the shared jabberService bean sends the message.
      sender = ((JabberService)ServiceLocator.getBean("jabberService"));
    }
    // Remembers the recipient so the next dialog is prefilled with it, and turns on the shared
    // in-progress flag that renderTemplate checks.
    monitor.setTestJabberAccount(jabberAccountName);
    ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOn();
    // The refresh makes renderTemplate show the loader image in place of the test button.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    // The callbacks run outside this handler, so they need this captured container. Each callback
    // installs it before touching beans or widgets and removes it in its finally block.
    final BeanContainer beanContainer = WebLocalScope.getContainer();
    DnqUtils.getCurrentTransientSession().revert();
    // Builds the notification data for the current user and the base URL from the "baseUrlGetter"
    // template parameter.
    Map<String, Object> data = ((TestNotification)ServiceLocator.getBean("testNotification")).createData(CurrentUserResidence.getResident(), (String)((_FunctionTypes._return_P0_E0<? extends String>)getTemplateParameters().get("baseUrlGetter")).invoke()).getRootMap();
    // Looks up the template id for NotificationComponentType.JABBER_BODY and renders the data map
    // through it into the message body.
    String jabberId = ((TestNotification)ServiceLocator.getBean("testNotification")).getTemplateId(NotificationComponentType.JABBER_BODY);
    String body = ((NotificationTemplateRenderer)ServiceLocator.getBean("templateRenderer")).render(data, jabberId);
    JabberMessageBuilder builder = new JabberMessageBuilder(new JabberSendAdapter() {
      // Success callback. It clears the shared in-progress flag, shows the localized sent message
      // and refreshes the form so the test button comes back.
      @Override
      public void ok(String[] names) {
        super.ok(names);
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
          Widget.addCommandResponseSafe(Jabber_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Jabber_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber_TemplateController.Test_jabber_message_has_been_sent")));
          Widget.addCommandResponseSafe(Jabber_HtmlTemplateComponent.this, HtmlTemplate.refresh(Jabber_HtmlTemplateComponent.this));
        } finally {
          // When the settings differed from the stored ones, the password is cleared on the freshly
          // configured sender.
          if (isJabberSettingsChanged) {
            ((JabberServiceImpl)sender).setPassword(null);
          }
          // The finally block removes the bean container whether or not the widget responses
          // succeed.
          WebLocalScope.removeLocalBeanContainer();
        }
      }
  
      // Failure callback. It mirrors the success path but shows an error message built from the
      // recipient name and the exception's message.
      @Override
      public void error(Exception error) {
        super.error(error);
        try {
          WebLocalScope.setLocalBeanContainer(beanContainer);
          ((TestMessageMonitor)ServiceLocator.getBean("testMessageMonitor")).jabberTestOff();
          Widget.addCommandResponseSafe(Jabber_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Jabber_HtmlTemplateComponent.this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Jabber.Can_t_send_jabber_message_to_{jabber_account_name}_{error_message}", jabberAccountName, error.getMessage())));
          Widget.addCommandResponseSafe(Jabber_HtmlTemplateComponent.this, HtmlTemplate.refresh(Jabber_HtmlTemplateComponent.this));
        } finally {
          if (isJabberSettingsChanged) {
            ((JabberServiceImpl)sender).setPassword(null);
          }
          WebLocalScope.removeLocalBeanContainer();
        }
      }
    });
    // The recipient is added with null as the second argument, and the body text is set with true
    // as the flag.
    builder.setService(sender);
    builder.addTo(jabberAccountName, null);
    builder.setText(body, true);
    builder.send();
  }

  /**
   * Compares each stored setting with the edited field and returns true at the first difference.
   * Login, password and server count as changed whenever the stored value is null. The port is
   * compared only when a value is stored, and the service name only when the stored value is
   * non-empty.
   */
  private boolean isJabberSettingsChanged()
  {
    Entity nc = ((Entity)ServiceLocator.getBean("notificationsConfig"));
    if (!(check_7s91nc_a0b0e(PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null), jabberLogin))) {
      return true;
    }
    if (!(check_7s91nc_a0c0e(PrimitiveAssociationSemantics.get(nc, "jabberPassword", String.class, null), jabberPassword))) {
      return true;
    }
    if (!(check_7s91nc_a0d0e(PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null), jabberServer))) {
      return true;
    }
    // This local variable shadows the field. this.jabberPort is boxed for equals, so stored 5222
    // against an edited 5223 returns true.
    Integer jabberPort = PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null);
    if (jabberPort != null && !jabberPort.equals(this.jabberPort)) {
      return true;
    }
    // A stored empty or null service name never counts as changed. For example, stored "" with an
    // edited "x" still falls through to false.
    if (isNotEmpty_2zj7qm_a0a6a8(PrimitiveAssociationSemantics.get(nc, "jabberServiceName", String.class, null))) {
      if (!(PrimitiveAssociationSemantics.get(nc, "jabberServiceName", String.class, null).equals(jabberServiceName))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false when the stored value is null, so the caller treats it as changed even if the
   * edited value is null too. Otherwise the result is String.equals. The next two helpers work the
   * same way.
   */
  private static boolean check_7s91nc_a0b0e(String checkedDotOperand, String jabberLogin) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.equals(jabberLogin);
    }
    return false;
  }

  private static boolean check_7s91nc_a0c0e(String checkedDotOperand, String jabberPassword) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.equals(jabberPassword);
    }
    return false;
  }

  private static boolean check_7s91nc_a0d0e(String checkedDotOperand, String jabberServer) {
    if (null != checkedDotOperand) {
      return checkedDotOperand.equals(jabberServer);
    }
    return false;
  }

  /**
   * The three isEmpty helpers are identical: a value counts as empty for null or length 0, so " "
   * is not empty.
   */
  public static boolean isEmpty_2zj7qm_a0a0a0e(String _this) {
    return _this == null || _this.length() == 0;
  }

  public static boolean isEmpty_2zj7qm_a0c0a0e(String _this) {
    return _this == null || _this.length() == 0;
  }

  public static boolean isEmpty_2zj7qm_a0d0a0e(String _this) {
    return _this == null || _this.length() == 0;
  }

  /**
   * The inverse test, used only for the stored service name: it is true for any non-null string of
   * length greater than 0.
   */
  public static boolean isNotEmpty_2zj7qm_a0a6a8(String _this) {
    return _this != null && _this.length() > 0;
  }
}
