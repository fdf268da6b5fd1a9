/*
 * Renders the login page as HTML and handles the page's client events. renderTemplate writes a
 * header with optional register and guest links and the logo, then a form that posts to the
 * AfterLogin dispatch action. The form holds login and password inputs, optional JIRA and
 * forgot-password hints, an optional OpenID child form, a remember-me checkbox and a submit
 * button, followed by JavaScript that wires the inputs up on the client. doBeforeRender must run
 * first, because it stores the "guestEnabled" template variable that rendering reads and unboxes.
 * The session field "lastLoginError" is shared state: rendering shows it once and clears it. Every
 * helper method runs its body inside the per-request transaction executor, unless the thread's
 * current session already belongs to that executor.
 */
package jetbrains.charisma.user;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.openid.web.OpenIdLoginForm_HtmlTemplateComponent;
import jetbrains.charisma.openid.web.OpenIdLoginTemplate;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.password.PasswordRestoreTokenImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the "LoginForm" template. Its ref names ("login", "password",
 * "rememberMe", "loginForm", "sendPasswordLink" and so on) must stay in step between the markup
 * written in renderTemplate and the widget lookups in the event handlers and in login().
 */
public class LoginForm_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Shared logger for the class; in this class it is written to only when the Referer header
   * cannot be parsed as a URL.
   */
  protected static Log log = LogFactory.getLog(LoginForm_RootHtmlTemplateComponent.class);

  /**
   * Child component with no action controller of its own; the caller names the template and
   * supplies its parameters.
   */
  public LoginForm_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child component without explicit parameters; getTemplateComponent uses this form and then sets
   * the parameters itself.
   */
  public LoginForm_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Component created directly for an action, with no parent. Because templateActionController is
   * non-null here, initTemplateParameters builds "username" from the action's parameters.
   */
  public LoginForm_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public LoginForm_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with the fixed template name "LoginForm" and the given parameters;
   * doBuildComponentTree's non-null branch does not use it, and the rendering path never does.
   */
  public LoginForm_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "LoginForm", templateParameters);
  }

  /**
   * Parameterless root form with the fixed template name "LoginForm"; getTemplateComponent and
   * rendering use it when no current component exists and set the parameters afterwards.
   */
  public LoginForm_RootHtmlTemplateComponent() {
    super(null, null, "LoginForm");
  }

  @Override
  protected void initEventHandlers() {
    // Handles clicks on the forgot-password link. That link is rendered only when SMTP is enabled,
    // so this handler fires only in that configuration.
    addEventHandler(new TemplateEventHandler(getWidget("sendPasswordLink").
        getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the current text of the login input through its widget id, so the typed value is
        // used even before the form is submitted.
        String login = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class);
        // An empty or null login stops the handler before any lookup: it shows an error and
        // highlights the login field, and no token is created.
        if (StringUtils.isEmpty(login)) {
          Widget.addCommandResponseSafe(LoginForm_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(LoginForm_RootHtmlTemplateComponent.this, "Enter login"));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), null));
          return;
        }
        // Finds the account for the typed login; a miss is reported back with the login echoed
        // inside brackets, e.g. "Can't find user with login [bob]".
        Entity user = UserService.findUser(login);
        if (EntityOperations.equals(user, null)) {
          Widget.addCommandResponseSafe(LoginForm_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(LoginForm_RootHtmlTemplateComponent.this, "Can't find user with login [" + login + "]"));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), null));
          return;
        }
        // Reads the user's "email" attribute. No restore token is made for a user without one,
        // because there would be nowhere to send the instructions.
        String userMail = (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null);
        if (StringUtils.isEmpty(userMail)) {
          Widget.addCommandResponseSafe(LoginForm_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(LoginForm_RootHtmlTemplateComponent.this, "User [" + login + "] hasn't specified email"));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), null));
          return;
        }

        // create password recovery request, save it and send mail
        Entity restoreToken = PasswordRestoreTokenImpl.constructor(user);
        // Commits the session's pending changes, which include the new restore token, before the
        // instructions are sent, so the token is already stored when the mail refers to it.
        TransientStoreSession _session = DnqUtils.getCurrentTransientSession();
        _session.intermediateCommit();
        // Gets the persistent-class wrapper for the token entity, because the mail-sending logic
        // lives on that class rather than on the raw Entity.
        PasswordRestoreTokenImpl passwordRestoreToken = (PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(restoreToken, "PasswordRestoreToken");
        passwordRestoreToken.sendPasswordRestoreInstructions(restoreToken);

        // Confirms success in an info message; this is reached only after the three checks above
        // have all passed.
        Widget.addCommandResponseSafe(LoginForm_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(LoginForm_RootHtmlTemplateComponent.this, "Password restore instructions sent to user [" + login + "]"));
      }
    }));

    // Client call to login(). It unboxes the "__param__asGuest" event parameter with
    // booleanValue(), so the client must send that value along with the login and password.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      @Override
      public void handle() {
        LoginForm_RootHtmlTemplateComponent.this.login(ControllerOperations.getEventParameter("__param__login", String.class), ControllerOperations.getEventParameter("__param__password", String.class), ControllerOperations.getEventParameter("__param__asGuest", Boolean.class).booleanValue());
      }
    });
    // Runs getRefererUrl() for a client call; the URL it returns is not used here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getRefererUrl")) {
      @Override
      public void handle() {
        LoginForm_RootHtmlTemplateComponent.this.getRefererUrl();
      }
    });
    // Runs lastLoginErrorNotEmpty() for a client call and drops the boolean it returns.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_lastLoginErrorNotEmpty")) {
      @Override
      public void handle() {
        LoginForm_RootHtmlTemplateComponent.this.lastLoginErrorNotEmpty();
      }
    });
    // Runs getAndClearLastLoginError() for a client call. The text is dropped, but the session
    // field is still cleared as a side effect.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getAndClearLastLoginError")) {
      @Override
      public void handle() {
        LoginForm_RootHtmlTemplateComponent.this.getAndClearLastLoginError();
      }
    });
    // Runs isBookmarklet() for a client call; its result is discarded in this handler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isBookmarklet")) {
      @Override
      public void handle() {
        LoginForm_RootHtmlTemplateComponent.this.isBookmarklet();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Every public and private method below reads this field as exec, so it must be set before any
    // of them runs.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
    // guestEnabled is true exactly when the userService bean returns a non-null guest entity.
    // renderTemplate casts and unboxes this key in three places, so it has to be present before
    // rendering starts.
    getTemplateVariables().put("guestEnabled", !EntityOperations.equals(((UserService) ServiceLocator.getBean("userService")).getGuest(), null));
  }
  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Makes the applicationMetaData bean available to the template under the key "amd".
    getTemplateVariables().put("amd", ((Entity) ServiceLocator.getBean("applicationMetaData")));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Header block: the registerLink div, then the logo. The indent calls keep the generated HTML
    // nested but do not change its meaning.
    builderContext.appendIndent();
    builderContext.append("<div class=\"header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"registerLink\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The register link appears only when UserImpl allows new users to be created. The word "or"
    // follows it only when the guest link will also be shown.
    if (UserImpl.canBeCreated()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("RegisterUserForm", "")));
      builderContext.append("\">Register a new account</a>");
      builderContext.appendNewLine();
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("guestEnabled")).booleanValue()) {
        builderContext.appendIndent();
        builderContext.append("or");
        builderContext.appendNewLine();
      }
    }
    // The guest link points to javascript:void(0), so clicking it only triggers client-side
    // behaviour bound through its cn and id; there is no page navigation.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("guestEnabled")).booleanValue()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginAsGuestLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginAsGuestLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Log in as guest</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // With guest access the logo links to the Dashboard template. Without it the same image sits
    // in a plain span, so no link to the dashboard is offered.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("guestEnabled")).booleanValue()) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"logo\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("\"");
      builderContext.append(" src=\"");
      // The logo src comes from the ApplicationMetaData persistent class applied to the
      // applicationMetaData bean; title and alt both use the application name, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"logo\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("\"");
      builderContext.append(" alt=\"");
      builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      builderContext.append("\"");
      builderContext.append(" src=\"");
      builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl(((Entity) ServiceLocator.getBean("applicationMetaData")))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"loginBlock\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The login form posts to the AfterLogin dispatch action. login() submits this form from the
    // client once authorization succeeds, so its id must match the "loginForm" widget looked up
    // there.
    builderContext.append("<form");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginForm"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginForm"))));
    builderContext.append("\"");
    builderContext.append(" action=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("AfterLogin", "")));
    builderContext.append("\"");
    builderContext.append(" method=\"");
    builderContext.append(HtmlStringUtil.html("post"));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellpadding=\"0\" cellspacing=\"0\" class=\"loginForm\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"label\">");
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
    // The label's for attribute is the id of the login input, built from the same full labeled
    // input name that the input uses for its own id.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")}));
    builderContext.append("\">Log in</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(1)));
    builderContext.append("\"");
    builderContext.append(" size=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(30)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input input-text\"");
    builderContext.append(" type=\"text\" value=\"");
    // The login input is prefilled from the "username" template parameter, which
    // initTemplateParameters takes from the action's parameters. registerInputValue ties that
    // default to the input's name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"advice\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The JIRA hint is shown only when integration settings already exist and their "enabled" flag
    // is true. The null check comes first so the attribute is never read from a missing settings
    // entity.
    if (!EntityOperations.equals(JiraIntegrationSettingsImpl.getInstanceDontCreate(), null) && (Boolean) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "enabled", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"advice\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Please note that you can log in with your JIRA account registered at");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // The configured JIRA URL is HTML-escaped and used both as the link target and as its
      // visible text.
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, null)));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, null)));
      builderContext.append("</a>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"label\">");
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
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")}));
    builderContext.append("\">Password</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(2)));
    builderContext.append("\"");
    builderContext.append(" size=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(30)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input input-text\"");
    builderContext.append(" type=\"password\" value=\"");
    // The password input is registered with a null default, so no password value is ever placed in
    // the page.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"advice\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The forgot-password link, and with it the restore-mail flow handled in initEventHandlers, is
    // offered only when the notificationsConfig entity has "enableSmtp" set.
    if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"advice\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Forgot password?");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendPasswordLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendPasswordLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Send password restore e-mail</a>");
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    // The OpenID child form is rendered only if at least one login button is configured. This is
    // the same test as in doBuildComponentTree, which keeps the built tree and the rendered markup
    // in step.
    if (Sequence.fromIterable(((OpenIdLoginTemplate) ServiceLocator.getBean("openIdLoginTemplate")).getLoginButtons()).isNotEmpty()) {
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "openIdLoginForm";
        // Reuses the child from the previous build under the name "openIdLoginForm", so its state
        // carries over between renders. A new component is created only when none exists, and both
        // paths get a fresh empty parameter map.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name must be "openIdLoginForm" so the child's cn paths resolve under this
      // component.
      childTemplateComponent.setRefName("openIdLoginForm");
      currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        // Attaches the child to the current component under its template name so it can be found
        // again on the next render.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Renders the child's markup inline, as rows inside the login table between the password row
      // and the remember-me row.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"label\"></td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"wrapInput\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(4)));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The remember-me checkbox is checked by default (InputValue true) unless a submitted value
    // for that input name says otherwise; login() later reads its state by widget id.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Boolean>(Boolean.valueOf(true)), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMeLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"labelSmallText\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")}));
    builderContext.append("\">Remember me</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    // The submit button posts the form to AfterLogin; tabindex 5 puts it after the checkbox's 4.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton"))));
    builderContext.append("\"");
    builderContext.append(" tabindex=\"");
    builderContext.append(HtmlStringUtil.html(Integer.valueOf(5)));
    builderContext.append("\"");
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html("Login"));
    builderContext.append("\"");
    builderContext.append(" type=\"submit\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Client-side setup. The login and password widget ids are escaped as JavaScript string
    // literals and looked up with cr.findGlobal. The login field gets focus only when the page
    // state store has no "mode" value, and then u.fireOnInit() runs.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var u = charisma.LoginFormUtil.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.loginInput = cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("login").getWidgetId()));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.passwordInput = cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("password").getWidgetId()));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!Webr.util.PageStateStore.getInstance().get(\"mode\")) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("u.loginInput.focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.fireOnInit();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // If an earlier attempt left an error in the session, a popup script shows it.
    // getAndClearLastLoginError empties the field while doing so, so the same message is not shown
    // again on the next render.
    if (((LoginForm_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastLoginErrorNotEmpty()) {
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      builderContext.append(BaseHtmlStringUtil.stringLiteral(((LoginForm_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLastLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (Sequence.fromIterable(((OpenIdLoginTemplate) ServiceLocator.getBean("openIdLoginTemplate")).getLoginButtons()).isNotEmpty()) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "openIdLoginForm";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // When an old child exists it keeps its identity and only its parameters are replaced; in
        // both branches the child is registered on the current component before recursing.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is built on its own and is not attached to any
        // parent.
        childTemplateComponent = new OpenIdLoginForm_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses so the OpenID form's own children are built as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * No values are bound back from the request here; the handlers read their inputs directly
   * through widget ids and event parameters.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Handles a login attempt from the client and answers with command responses rather than a
   * return value. An empty login gives "Enter login". A password or asGuest leads to authorization
   * and then either "Incorrect password or user name." or a script that submits the form.
   * Otherwise the user is asked for a password.
   */
  public void login(String login, String password, boolean asGuest) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExecutor;
    // Reuses the thread's session if it is the executor's own session. Otherwise it opens a
    // transaction with prolog and start and becomes responsible for closing it, which useExecutor
    // records.
    tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExecutor = false;
    } else {
      tran = exec.prolog();
      exec.start();
      useExecutor = true;
    }
    try {
      // The empty-login check runs first, so even a guest login needs a login name.
      if (StringUtils.isEmpty(login)) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Enter login"));
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), null));
        return;
      }
      // Authorization runs when asGuest is true or a password was given. For example, login "bob"
      // with password "" and asGuest false skips to the "Enter password" branch below, and
      // authorize is never called.
      if (asGuest || StringUtils.isNotEmpty(password)) {
        IAuthenticationManager authenticationManager = (IAuthenticationManager) ServiceLocator.getBean("authenticationManager");
        // The authenticationManager bean decides from the login context; a null entity means the
        // credentials were rejected.
        Entity user = authenticationManager.authorize(new LoginContext(login, password));
        if (EntityOperations.equals(user, null)) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Incorrect password or user name."));
        } else {
          SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
          // Logs the user in, passing the remember-me checkbox's current boolean state read from
          // its widget.
          securityNavigator.login(user, ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("rememberMe")).getWidgetId(), Boolean.class).booleanValue());
          // Sends a script that marks the form's loginComplete flag and submits it, so the browser
          // posts to AfterLogin as the now logged-in user.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var loginForm = cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("loginForm").getWidgetId()));
              builderContext.append("\", []);");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("loginForm.loginComplete = true;");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("loginForm.submit();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, this)));
        }
        // Both the success and the failure of authorization end here, so the "Enter password"
        // responses below are sent only when neither asGuest nor a password was given.
        return;
      }
      // Clears any highlight on the login field, reports the missing password and highlights the
      // password field through client script.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.unHighlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId()));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Enter password"));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("password").getWidgetId()));
          builderContext.append("\", []).highlight(null);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable e) {
      if (useExecutor) {
        exec.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      // epilog runs only for a transaction this call opened; a transaction that was reused is left
      // for its owner to finish.
      if (useExecutor) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Parses the request's Referer header into a URL. It returns null when the header is absent or
   * empty, and also when the header is malformed; the parse error is logged and not thrown.
   */
  private URL getRefererUrl() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExecutor;
    tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExecutor = false;
    } else {
      tran = exec.prolog();
      exec.start();
      useExecutor = true;
    }
    try {
      HttpServletRequest servletRequest = BaseApplication.getRequest();
      String refererUrl = servletRequest.getHeader("Referer");
      URL ref = null;
      if (StringUtils.isNotEmpty(refererUrl)) {
        try {
          // Only MalformedURLException is caught here; ref stays null in that case, so
          // isBookmarklet treats a bad header like a missing one.
          ref = new URL(refererUrl);
        } catch (MalformedURLException e) {
          if (log.isErrorEnabled()) {
            log.error("Can't parse referer url", e);
          }
        }
      }
      return ref;
    } catch (Throwable e) {
      if (useExecutor) {
        exec.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (useExecutor) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reports whether the session field "lastLoginError" holds a non-empty string; both null and ""
   * count as empty.
   */
  private boolean lastLoginErrorNotEmpty() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExecutor;
    tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExecutor = false;
    } else {
      tran = exec.prolog();
      exec.start();
      useExecutor = true;
    }
    try {
      // Reads the field without changing it, so renderTemplate can test first and clear later in
      // getAndClearLastLoginError.
      return StringUtils.isNotEmpty((String) BaseApplication.getSessionField("lastLoginError", true));
    } catch (Throwable e) {
      if (useExecutor) {
        exec.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (useExecutor) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the session's last login error and sets the field to null. A second call therefore
   * returns null until a new error is stored.
   */
  private String getAndClearLastLoginError() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExecutor;
    tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExecutor = false;
    } else {
      tran = exec.prolog();
      exec.start();
      useExecutor = true;
    }
    try {
      // The value is read before it is cleared; reversing the two steps would always return null.
      String result = (String) BaseApplication.getSessionField("lastLoginError", true);
      BaseApplication.setSessionField("lastLoginError", null, true);
      return result;
    } catch (Throwable e) {
      if (useExecutor) {
        exec.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (useExecutor) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true only when the Referer URL has a non-empty path that fully matches the precompiled
   * pattern. A missing, malformed or path-less referer gives false.
   */
  public boolean isBookmarklet() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExecutor;
    tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExecutor = false;
    } else {
      tran = exec.prolog();
      exec.start();
      useExecutor = true;
    }
    try {
      String projectKey = null;
      URL ref = getRefererUrl();
      if (ref != null) {
        String path = ref.getPath();
        if (StringUtils.isNotEmpty(path)) {
          Pattern pattern = _PrecompiledPatterns.REGEXP0;
          // The path is lowercased before matching, so the pattern sees only lowercase letters.
          // matches() needs the whole path to fit, not just part of it.
          Matcher matcher = pattern.matcher(path.toLowerCase());
          if (matcher.matches()) {
            return true;
          }
        }
      }
      return false;
    } catch (Throwable e) {
      if (useExecutor) {
        exec.handleException(e);
        throw new DoNothingException();
      }
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new RuntimeException(e);
    } finally {
      if (useExecutor) {
        exec.epilog(tran);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("username", (String)((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String)action.getActionParameters().get("username"), String.class.getName()));
      return rootMap;
    } else {
      // Without an action controller the parent class supplies the parameters.
      return super.initTemplateParameters();
    }
  }

  /**
   * Returns this template's component for the current build. It reuses the previous child
   * registered under templateName if there is one, else it creates a new one, and it always
   * replaces the parameters with the given map.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new LoginForm_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component a root instance named "LoginForm" is created, whatever
      // templateName was passed.
      templateComponent = new LoginForm_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
