/*
 * Renders the login page and handles its two server-side events: the login call and the
 * forgotten-password link. initTemplateParameters turns the action's request parameters into
 * template parameters, and onEnter gives missing bookmarklet and gateway flags a false default.
 * onEnter then either redirects (to the integration's login URL, or after logging in a guest on
 * gateway requests) or stores whether the browser is mobile and whether the request is a
 * bookmarklet. Those two flags, plus guestEnabled and userCanBeCreated from the before-render
 * handler, choose between a desktop table layout and a compact layout in renderTemplate and
 * doBuildComponentTree. login() authorizes the credentials and, on success, sends script that
 * submits the form to the AfterLogin action.
 */
package jetbrains.charisma.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.admin.JiraIntegrationSettingsImpl;
import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.authentication.LoginContext;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.plugins.LoginTemplate;
import jetbrains.charisma.plugins.LoginTemplates;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.password.PasswordRestoreTokenImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Keeps per-request layout flags in instance fields. onEnter and the before-render handler write
 * them, and the render methods read them through builderContext.getCurrentTemplateComponent() cast
 * back to this class.
 */
public class Login_RootHtmlTemplateComponent extends TemplateComponent  {
  /**
   * Used only by getRefererUrl, which logs a Referer header that cannot be parsed as a URL.
   */
  protected static Log log = LogFactory.getLog(Login_RootHtmlTemplateComponent.class);

  /**
   * Matched with matches(), so the whole lowercased referer path must contain "/bookmarklet/" with
   * a slash on each side. "/app/bookmarklet/new" matches; "/app/bookmarklet" does not, because the
   * trailing slash is missing. Flag 0 means no regex flags, so case-insensitivity comes only from
   * the toLowerCase call in isBookmarklet.
   */
  private static Pattern BOOKMARKLET_PATTERN = Pattern.compile(".*/bookmarklet/.*", 0);
  /**
   * Refreshed from the "applicationMetaData" bean each time the before-render handler runs; the
   * logo markup in renderTemplate looks the bean up again on its own.
   */
  private Entity applicationMetaData;
  /**
   * True when the user service reports a non-null guest user. It gates the "log in as guest" link,
   * the separator before it, and whether the logo is wrapped in a Dashboard link.
   */
  private boolean guestEnabled;
  /**
   * Assigned only in onEnter's branch where the integration is disabled. When the integration is
   * enabled it keeps Java's default of false, and onEnter sends a redirect instead.
   */
  private boolean mobile;
  /**
   * Requires both that UserImpl allows creating users and that RingSettingsImpl does not report a
   * broken integration. It gates the register link and, together with guestEnabled, the separator.
   */
  private boolean userCanBeCreated;
  /**
   * Caches the result of the isBookmarklet() method, which has the same name, so rendering does
   * not re-read the Referer header. The method itself is still called directly in onEnter's
   * integration branch, where this field is never assigned.
   */
  private boolean isBookmarklet;
  
  /**
   * The constructors differ only in which of action controller, parent component, template name
   * and parameters they pass to the superclass. Those without a template name use "Login".
   */
  public Login_RootHtmlTemplateComponent( TemplateComponent parentTemplateComponent,  String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public Login_RootHtmlTemplateComponent( TemplateComponent parentTemplateComponent,  String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Login_RootHtmlTemplateComponent( TemplateActionController templateActionController,  String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Login_RootHtmlTemplateComponent( TemplateActionController templateActionController,  TemplateComponent parentTemplateComponent,  String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a root component named "Login" with no controller and no parent, using the given
   * parameters as-is. initTemplateParameters then falls back to the superclass, because
   * templateActionController is null.
   */
  public Login_RootHtmlTemplateComponent( Map<String, Object> templateParameters) {
    super(null, null, "Login", templateParameters);
  }
  
  public Login_RootHtmlTemplateComponent() {
    super(null, null, "Login");
  }



  /**
   * Registers one before-render hook and two event handlers. One handler is tied to the click
   * event of the "sendPasswordLink" widget, the other to the "methodCall_login" event path.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke( final TBuilderContext builderContext) {
        // Runs before each render, so the three fields reflect the beans as they are at render
        // time rather than when the component was built.
        applicationMetaData = ServiceLocator.<Entity>getBean("applicationMetaData");
        // EntityOperations.equals is used for the null comparison, so guestEnabled is false
        // exactly when getGuest yields no entity.
        guestEnabled = !EntityOperations.equals(ServiceLocator.<UserService>getBean("userService").getGuest(), null);
        userCanBeCreated = UserImpl.canBeCreated() && !RingSettingsImpl.isIntegrationBroken();
      }
    };
    // Password-recovery click handler. Each failed check reports an error and stops, in this
    // order: empty input, no matching user, no email on any match, all matches banned. Only when
    // none of these apply are restore tokens created and instructions sent.
    addEventHandler(new TemplateEventHandler(getWidget("sendPasswordLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the current text of the "login" input; the widget name is first passed through
        // ParameterUtil.getParameterString. A null or empty value is caught by the next check.
        final String login = (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), String.class);
        if (login == null || login.length() == 0) {
          // Sends a highlight command for the login field with a localized prompt. No lookup is
          // done.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.Enter_your_login_or_email_1")));
        } else {
          // The result is an iterable that may hold several users. That is why the checks below
          // use all() and the token loop iterates instead of taking one user.
          final Iterable<Entity> users = UserService.findUserByLoginOrEMail(login);
          if (QueryOperations.isEmpty(users)) {
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.Can_t_find_user_with_login_or_email_{0}", login)));
          } else if (Sequence.fromIterable(users).all(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return PrimitiveAssociationSemantics.get(it, "email", String.class, (String) null) == null;
            }
          })) {
            // The same localized text is shown twice: as a page-level error message and as an
            // inline highlight on the login field.
            String eroor = ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.User_{0}_hasn_t_specified_email", login);
            Widget.addCommandResponseSafe(Login_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Login_RootHtmlTemplateComponent.this, eroor));
            Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), eroor));
          } else if (Sequence.fromIterable(users).all(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it);
            }
          })) {
            // Only a page-level error here; unlike the missing-email case, the login field is not
            // highlighted.
            String eroor = ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.User_{0}_is banned", login);
            Widget.addCommandResponseSafe(Login_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Login_RootHtmlTemplateComponent.this, eroor));
          } else {
            // Tokens are collected first so that they can all be stored before any mail goes out.
            List<Entity> tokens = ListSequence.fromList(new ArrayList<Entity>());

            // Repeats the banned test per user. Example: three matches, one banned, give two
            // tokens.
            for (final Entity user : Sequence.fromIterable(users).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return !((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it);
              }
            })) {
              // PasswordRestoreTokenImpl.constructor creates a token entity for the user in the
              // current transient session.
              ListSequence.fromList(tokens).addElement(PasswordRestoreTokenImpl.constructor(user));
            }
            // Flushing between creating and sending ensures each token is written to the store
            // before its instructions are sent.
            DnqUtils.getCurrentTransientSession().flush();
            for (final Entity token : ListSequence.fromList(tokens)) {
              ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(token, "PasswordRestoreToken")).sendPasswordRestoreInstructions(token);
            }
            // The confirmation names the text the user typed (login or email), not the addresses
            // the instructions went to.
            Widget.addCommandResponseSafe(Login_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Login_RootHtmlTemplateComponent.this, ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.Password_restore_instructions_sent_to_{0}", login)));
          }
        }
      }
    }));
    // Server side of the login call. The three event parameters are read by name, converted to
    // String, String and Boolean, and passed to login().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_login")) {
      public void handle() {
        login( (String) ControllerOperations.getEventParameter("__param__loginOrEmail", String.class),  (String) ControllerOperations.getEventParameter("__param__password", String.class),  (Boolean) ControllerOperations.getEventParameter("__param__asGuest", Boolean.class));
      }
    });
  }


  /**
   * Exposes the page's body CSS class to the layout: "" for the desktop page, "mobile" for mobile
   * browsers and bookmarklets.
   */
  public void fillLayoutParameters(Map<String,Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("bodyClass", ((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBodyCss());

  }



  /**
   * Entry hook for the page. It normalises the two flag parameters, then either redirects or
   * computes the layout flags used by rendering.
   */
  protected void onEnter() {
    // Missing flags become false, so the Boolean casts below and in isBookmarklet() always unbox a
    // value rather than null.
    if (getTemplateParameters().get("bookmarklet") == null){
      getTemplateParameters().put("bookmarklet", false);
    }
    if (getTemplateParameters().get("gateway") == null){
      getTemplateParameters().put("gateway", false);
    }
    // When the integration is enabled, the page always redirects to the authentication manager's
    // login URL. The builder gets its bookmarklet and gateway variants applied in that order
    // before url() is called.
    if (RingSettingsImpl.isIntegrationEnabled()) {
      IAuthenticationManager.LoginUrlBuilder builder = ServiceLocator.<IAuthenticationManager>getBean("authenticationManager").getLogin();
      if (isBookmarklet()) {
        // The builder methods return a builder, and it is reassigned each time so that both
        // options can stack.
        builder = builder.bookmarklet();
      }
      if ((Boolean) getTemplateParameters().get("gateway")) {
        builder = builder.gateway();
      }
      Widget.addCommandResponseSafe(this , BaseHtmlTemplate.redirect(this , builder.url()));
    } else {
      // Gateway requests without the integration try to log in silently as the guest. The second
      // argument, false, is passed in the same position where login() passes the "remember me"
      // value. If there is no guest, nothing is redirected and the normal login page continues.
      if ((Boolean) getTemplateParameters().get("gateway")) {
        Entity guest = ServiceLocator.<UserService>getBean("userService").getGuest();
        if (!EntityOperations.equals(guest, null)) {
          ServiceLocator.<SecurityNavigator>getBean("securityNavigator").login(guest, false);
          // After a guest login the browser is sent to the security navigator's after-login URL
          // instead of seeing the form.
          Widget.addCommandResponseSafe(this , BaseHtmlTemplate.redirect(this , ServiceLocator.<SecurityNavigator>getBean("securityNavigator").getAfterLoginUrl()));
        }
      }
      // Decided from the request's user agent. Rendering uses it together with isBookmarklet to
      // pick the compact layout.
      mobile = UserAgentUtil.isMobileBrowser();
      isBookmarklet = isBookmarklet();
    }
  }




  /**
   * Writes the page in this order: a bar with register and guest links, the logo, the login form
   * in desktop or compact layout, an optional integration note, then the init script and an
   * optional one-shot error popup script.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The link bar appears only for desktop, non-bookmarklet pages; mobile and bookmarklet pages
    // have no register or guest links.
    if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile) && !(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"registerLink\">");
      // The message has three conditional placeholders, each given a flag and a closure that
      // writes its part: register link if userCanBeCreated, separator if both flags are set, guest
      // link if guestEnabled. Example: userCanBeCreated false and guestEnabled true gives only the
      // guest link, with no separator.
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.{conditional__Register_new_account}{conditional__or}{conditional__Log_in_as_guest}", builderContext, userCanBeCreated, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
  builderContext.append(" cn=\"");
  // Like every widget on the page, the link carries a cn ref path and an id from checkId over its
  // full labeled name. Server handlers and page scripts find the element through these.
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerLink"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerLink"))));
  builderContext.append("\"");
  builderContext.append(" href=\"");
  // The target comes from the authentication manager, not from a local template URI, and is
  // HTML-escaped before being written into the attribute.
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<IAuthenticationManager>getBean("authenticationManager").getRegistrationUrl()));
  builderContext.append("\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Register_new_account", builderContext);
          builderContext.append("</a>");
        }
      }, userCanBeCreated && guestEnabled, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"lightText\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login._|", builderContext);
          builderContext.append("</span>");
        }
      }, guestEnabled, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginAsGuestLink"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginAsGuestLink"))));
  builderContext.append("\"");
  // The inert javascript:void(0) href keeps the browser from navigating on click, so the link acts
  // only through script bound to its id.
  builderContext.append(" href=\"javascript:void(0)\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Log_in_as_guest", builderContext);
          builderContext.append("</a>");
        }
      });
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Bookmarklet pages have no logo. Otherwise the logo is a link to the Dashboard template when
    // a guest exists, and a plain image when none does.
    if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet)) {
      if (guestEnabled) {
        builderContext.appendIndent();
        builderContext.append("<a");
  builderContext.append(" class=\"logo\"");
  builderContext.append(" href=\"");
  // The Dashboard URI is built with "folderName" as its extra argument and escaped before use.
  builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName")));
  builderContext.append("\">");
        builderContext.appendNewLine();
  builderContext.increaseIndent();
  builderContext.appendIndent();
  builderContext.append("<img src=\"");
  // The logo URL is read through the ApplicationMetaDataImpl persistent class of the
  // "applicationMetaData" bean. It is drawn 25 pixels high, with the application name as both
  // title and alt text.
  builderContext.append(HtmlStringUtil.html(DnqUtils.<ApplicationMetaDataImpl>getPersistentClassInstance(ServiceLocator.<Entity>getBean("applicationMetaData"), "ApplicationMetaData").getLogoUrl(ServiceLocator.<Entity>getBean("applicationMetaData"))));
  builderContext.append("\"");
  builderContext.append(" height=\"");
  builderContext.append(HtmlStringUtil.html(25));
  builderContext.append("\"");
  builderContext.append(" title=\"");
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<CentralManager>getBean("centralManager").getApplicationName()));
  builderContext.append("\"");
  builderContext.append(" alt=\"");
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<CentralManager>getBean("centralManager").getApplicationName()));
  builderContext.append("\"");
  builderContext.append("/>");
  builderContext.appendNewLine();
  builderContext.decreaseIndent();
  builderContext.appendIndent();
  builderContext.append("</a>");
  builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<img src=\"");
  builderContext.append(HtmlStringUtil.html(DnqUtils.<ApplicationMetaDataImpl>getPersistentClassInstance(ServiceLocator.<Entity>getBean("applicationMetaData"), "ApplicationMetaData").getLogoUrl(ServiceLocator.<Entity>getBean("applicationMetaData"))));
  builderContext.append("\"");
  builderContext.append(" height=\"");
  builderContext.append(HtmlStringUtil.html(25));
  builderContext.append("\"");
  builderContext.append(" title=\"");
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<CentralManager>getBean("centralManager").getApplicationName()));
  builderContext.append("\"");
  builderContext.append(" alt=\"");
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<CentralManager>getBean("centralManager").getApplicationName()));
  builderContext.append("\"");
  // Here the "logo" class sits on the img itself, whereas in the guest branch it sits on the
  // surrounding anchor.
  builderContext.append(" class=\"logo\"");
  builderContext.append("/>");
  builderContext.appendNewLine();
      }
    }
    // The form posts to the AfterLogin dispatch action. login() submits it by script once
    // credentials have been accepted.
    builderContext.appendIndent();
    builderContext.append("<form");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginForm"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginForm"))));
  builderContext.append("\"");
  builderContext.append(" action=\"");
  // The returnTo template parameter is carried into the action URL as a query parameter, converted
  // by the typeConvertManager bean; it may be null when the request gave none.
  builderContext.append(HtmlStringUtil.html(UrlUtil.getDispatchActionUrl("AfterLogin", "", new QueryParameter("returnTo", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("returnTo"), ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")))));
  builderContext.append("\"");
  builderContext.append(" method=\"");
  builderContext.append(HtmlStringUtil.html("post"));
  builderContext.append("\"");
  builderContext.append(" class=\"");
  // The class attribute is always written, but it is empty unless the page is desktop and not a
  // bookmarklet, in which case it is "loginRegular".
  if (!(mobile) && !(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet)) {
    builderContext.append("loginRegular");
  }
  builderContext.append("\"");
  builderContext.append(">");
  builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Desktop pages get a two-column table, with labels on the left and controls on the right.
    // Mobile and bookmarklet pages get the plain label/input sequence in the else branch.
    if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile) && !(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet)) {
      builderContext.appendIndent();
      builderContext.append("<table>");
      builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td>");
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
  builderContext.append(" class=\"loginLabel\"");
  builderContext.append(" for=\"");
  // The label's for attribute is derived from the input's full labeled name with the same "id"
  // prefix used in checkId, so clicking the label focuses the login input.
  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
  builderContext.append("\">");
            builderContext.appendNewLine();
              builderContext.increaseIndent();
              ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Login_or_Email_1", builderContext);
              // Adds a superscript 1 when the "enabled" value of the "jiraIntegrationSettings"
              // bean is true. The note it refers to is printed after the form under the same test.
              if (PrimitiveAssociationSemantics.<Boolean>get(ServiceLocator.<Entity>getBean("jiraIntegrationSettings"), "enabled", Boolean.class, (Boolean) null)) {
                builderContext.appendIndent();
                builderContext.append("<sup>1</sup>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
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
            builderContext.append("<input");
  builderContext.append(" name=\"");
  // The input name comes from getParameterStringWithPostDirect, while the value below is looked up
  // with getParameterStringWithPost on the same labeled name.
  builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
  builderContext.append("\"");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
  builderContext.append("\"");
  builderContext.append(" tabindex=\"");
  // Tab order across the form is login 1, password 2, remember-me 4, submit 5. Both layouts use
  // the same numbers.
  builderContext.append(HtmlStringUtil.html(1));
  builderContext.append("\"");
  builderContext.append(" size=\"");
  builderContext.append(HtmlStringUtil.html(30));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-input login-input\"");
  builderContext.append(" type=\"text\" value=\"");
  // Registered with the "username" template parameter as its initial value, so a username passed
  // to the login action is prefilled here and HTML-escaped.
  builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
  builderContext.append("\"/>");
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
          builderContext.append("<td class=\"loginPageNoPadding\">");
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
  builderContext.append(" class=\"loginLabel\"");
  builderContext.append(" for=\"");
  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
  builderContext.append("\">");
            builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Password_1", builderContext);
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</label>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td class=\"loginPageNoPadding\">");
          builderContext.appendNewLine();
            builderContext.increaseIndent();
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
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(2));
  builderContext.append("\"");
  builderContext.append(" size=\"");
  builderContext.append(HtmlStringUtil.html(30));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-input login-input\"");
  builderContext.append(" type=\"password\" value=\"");
  // The password is registered with no initial value, and its value goes through wrapPasswordValue
  // before escaping. The compact layout does the same.
  builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
  builderContext.append("\"/>");
  builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        // The forgotten-password row appears only when the "enableSmtp" value of the
        // "notificationsConfig" bean is true.
        if (PrimitiveAssociationSemantics.<Boolean>get(ServiceLocator.<Entity>getBean("notificationsConfig"), "enableSmtp", Boolean.class, (Boolean) null)) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td class=\"loginPageNoPadding\"></td>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<td class=\"loginPageNoPadding\">");
            builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<a");
  builderContext.append(" cn=\"");
  // This ref path and id belong to the "sendPasswordLink" widget whose click event is handled in
  // initEventHandlers.
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendPasswordLink"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendPasswordLink"))));
  builderContext.append("\"");
  builderContext.append(" class=\"advice\"");
  builderContext.append(" href=\"javascript:void(0)\">");
              ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Forgot_your_password_1", builderContext);
              builderContext.append("</a>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        // The buttons row is rendered only if at least one registered login template offers one or
        // more login buttons. The same test guards the child in the compact layout and in
        // doBuildComponentTree.
        if (ListSequence.fromList(ServiceLocator.<LoginTemplates>getBean("loginTemplates").getLoginTemplates()).any(new IWhereFilter<LoginTemplate>() {
          public boolean accept(LoginTemplate it) {
            return Sequence.fromIterable(it.getLoginButtons()).isNotEmpty();
          }
        })) {
          builderContext.appendIndent();
          builderContext.append("<tr>");
          builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<td colspan=\"2\">");
            builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<div class=\"login-divider\"></div>");
              builderContext.appendNewLine();
              {
                // The child is looked up by the name "screenButtons" among the previous children
                // and reused with a fresh, empty parameter map; if none exists, a new one is
                // created. It is then registered under its template name and rendered inline at
                // this point.
                Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
                final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();                

                TemplateComponent childTemplateComponent;
                if (currentTemplateComponent != null) {
                  final String childTemplateName = ("screenButtons");
                  childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
                  if (childTemplateComponent == null) {
                    childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
                  } else {
                    childTemplateComponent.setTemplateParameters(childTemplateParameters);
                  }
                } else {
                  // Without a current component, the child is created with no controller, parent
                  // or name and is not registered as anyone's child.
                  childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(null, null, null, childTemplateParameters);
                }
                childTemplateComponent.setRefName("screenButtons");
                final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();                
                if (currentTemplateComponent1 != null) {
                  currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
                }
                TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
              }
              builderContext.appendIndent();
              builderContext.append("<div class=\"login-divider\"></div>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</td>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</tr>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<td></td>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<div class=\"remember\">");
            builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("<input");
  builderContext.append(" name=\"");
  builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
  builderContext.append("\"");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
  builderContext.append("\"");
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(4));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-input login-checkbox\"");
  builderContext.append(" type=\"checkbox\"");
  // The checkbox's registered default is true, so "remember me" renders checked unless the
  // registered value converts to false through InputUtil.toBoolean.
  if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"), true), false))) {
    builderContext.append(" checked=\"checked\"");
  }
  builderContext.append("/>");
  builderContext.appendNewLine();
              builderContext.appendIndent();
              // A styled span is drawn next to the real checkbox; its classes are fixed in the
              // markup and are not tied to the checked state computed above.
              builderContext.append("<span class=\"jt-custom-checkbox jt-custom-checkbox-checked login-input\"><span></span></span>");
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
  builderContext.append(" class=\"jt-custom-checkbox-label\"");
  builderContext.append(" for=\"");
  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")));
  builderContext.append("\">");
              ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Remember_me_1", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton"))));
  builderContext.append("\"");
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(5));
  builderContext.append("\"");
  builderContext.append(" value=\"");
  // The button label is the localized "Header.LogIn" text, escaped for the attribute.
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.LogIn")));
  builderContext.append("\"");
  builderContext.append(" class=\"sb-btn-orange sb-border3\"");
  builderContext.append(" type=\"submit\"/>");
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
    } else {
      // Compact layout: the same login and password widget names as the table layout, but without
      // the table, the "loginLabel" class or the "login-input" class.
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
  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
  builderContext.append("\">");
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Login_or_Email_2", builderContext);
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
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(1));
  builderContext.append("\"");
  builderContext.append(" size=\"");
  builderContext.append(HtmlStringUtil.html(30));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-input\"");
  builderContext.append(" type=\"text\" value=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("username")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
  builderContext.append("\"/>");
  builderContext.appendNewLine();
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
  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
  builderContext.append("\">");
      ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Password_2", builderContext);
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
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(2));
  builderContext.append("\"");
  builderContext.append(" size=\"");
  builderContext.append(HtmlStringUtil.html(30));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-input\"");
  builderContext.append(" type=\"password\" value=\"");
  builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
  builderContext.append("\"/>");
  builderContext.appendNewLine();
      // The screen buttons go between the password field and the remember-me block here. In the
      // table layout they get their own row with dividers above and below.
      if (ListSequence.fromList(ServiceLocator.<LoginTemplates>getBean("loginTemplates").getLoginTemplates()).any(new IWhereFilter<LoginTemplate>() {
        public boolean accept(LoginTemplate it) {
          return Sequence.fromIterable(it.getLoginButtons()).isNotEmpty();
        }
      })) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();                

          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            final String childTemplateName = ("screenButtons");
            childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("screenButtons");
          final TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();                
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
      }
      builderContext.appendIndent();
      builderContext.append("<div class=\"remember\">");
      builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
  builderContext.append(" name=\"");
  builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
  builderContext.append("\"");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rememberMe"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"))));
  builderContext.append("\"");
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(4));
  builderContext.append("\"");
  builderContext.append(" class=\"jt-input\"");
  builderContext.append(" type=\"checkbox\"");
  // Same checked-by-default rule as the desktop checkbox, with a plain "jt-input" class and no
  // styled span.
  if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(true), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe"), true), false))) {
    builderContext.append(" checked=\"checked\"");
  }
  builderContext.append("/>");
  builderContext.appendNewLine();
        // For bookmarklets, the forgotten-password link sits inside the remember block, before its
        // label. Other compact pages (mobile) get it after the submit button. Both placements
        // require SMTP to be enabled.
        if (((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet && PrimitiveAssociationSemantics.<Boolean>get(ServiceLocator.<Entity>getBean("notificationsConfig"), "enableSmtp", Boolean.class, (Boolean) null)) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"advice\">");
          builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("<a");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendPasswordLink"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendPasswordLink"))));
  builderContext.append("\"");
  builderContext.append(" href=\"javascript:void(0)\">");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Forgot_your_password_2", builderContext);
            builderContext.append("</a>");
            builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("");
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
  builderContext.append(" for=\"");
  builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rememberMe")));
  builderContext.append("\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Remember_me_2", builderContext);
          builderContext.append("</label>");
          builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginButton"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginButton"))));
  builderContext.append("\"");
  builderContext.append(" tabindex=\"");
  builderContext.append(HtmlStringUtil.html(5));
  builderContext.append("\"");
  builderContext.append(" value=\"");
  builderContext.append(HtmlStringUtil.html(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Header.LogIn")));
  builderContext.append("\"");
  builderContext.append(" class=\"submit-btn\"");
  builderContext.append(" type=\"submit\"/>");
  builderContext.appendNewLine();
      // Mobile, non-bookmarklet placement of the forgotten-password link, below the submit button.
      if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet) && PrimitiveAssociationSemantics.<Boolean>get(ServiceLocator.<Entity>getBean("notificationsConfig"), "enableSmtp", Boolean.class, (Boolean) null)) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"advice\">");
        builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
  builderContext.append(" cn=\"");
  builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sendPasswordLink"));
  builderContext.append("\"");
  HtmlComponentUtil.addTemplateParamAttributes(builderContext);
  builderContext.append(" id=\"");
  builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sendPasswordLink"))));
  builderContext.append("\"");
  builderContext.append(" href=\"javascript:void(0)\">");
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.Forgot_your_password_3", builderContext);
          builderContext.append("</a>");
          builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</form>");
    builderContext.appendNewLine();
    // When the integration settings are enabled, a note follows the form, matching the superscript
    // on the login label in the desktop layout.
    if (PrimitiveAssociationSemantics.<Boolean>get(ServiceLocator.<Entity>getBean("jiraIntegrationSettings"), "enabled", Boolean.class, (Boolean) null)) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"login-note\">");
      builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.1_{JIRA}_integration_enabled_you_can_log_in_with_your_JIRA_Account", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a target=\"_blank\" href=\"");
            // The link target is the "jiraUrl" value read from the settings instance returned by
            // getInstanceDontCreate, escaped and opened in a new window.
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(JiraIntegrationSettingsImpl.getInstanceDontCreate(), "jiraUrl", String.class, (String) null)));
            builderContext.append("\">");
            ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Login.JIRA", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Page script: gets the LoginFormUtil singleton and points it at the login and password inputs
    // through their widget ids. It focuses the login field unless the page state store has a
    // "mode" entry, then calls fireOnInit.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("var u = charisma.LoginFormUtil.getInstance();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.loginInput = cr.findGlobal(\"");
    // stringLiteral escapes the widget id so it can sit inside the double-quoted JavaScript
    // string.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("u.passwordInput = cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "password"))));
    builderContext.append("\", []);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!(Webr.util.PageStateStore.getInstance().get(\"mode\"))) {");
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
    // A login error left in the session is shown once as an inline popup.
    // getAndClearLastLoginError removes it as it is read, so a later render shows nothing unless a
    // new error is stored.
    if (((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastLoginErrorNotEmpty()) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
      builderContext.append(JsStringUtil.stringLiteral(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAndClearLastLoginError()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
  }





  /**
   * Builds the component tree without writing markup. Both branches register the "screenButtons"
   * child under the same "any template has login buttons" test used in renderTemplate, reusing an
   * earlier child by name when there is one.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mobile) && !(((Login_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isBookmarklet)) {
      if (ListSequence.fromList(ServiceLocator.<LoginTemplates>getBean("loginTemplates").getLoginTemplates()).any(new IWhereFilter<LoginTemplate>() {
            public boolean accept(LoginTemplate it) {
              return Sequence.fromIterable(it.getLoginButtons()).isNotEmpty();
            }
          })) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();;        
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();        
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = ("screenButtons");
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Registration happens only when there is a current component; in the else branch the
          // child is built detached.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(childTemplateParameters);
        }
        // buildComponentTree recurses into the child's own tree, whereas renderTemplate calls
        // buildTemplateComponent to produce its markup.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      if (ListSequence.fromList(ServiceLocator.<LoginTemplates>getBean("loginTemplates").getLoginTemplates()).any(new IWhereFilter<LoginTemplate>() {
            public boolean accept(LoginTemplate it) {
              return Sequence.fromIterable(it.getLoginButtons()).isNotEmpty();
            }
          })) {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();;        
        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();        
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          final String childTemplateName = ("screenButtons");
          childTemplateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new LoginScreenButtons_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }




  /**
   * Checks run in order, and the first failure sends a field highlight and stops. An empty login
   * is always rejected. An empty password is rejected only when asGuest is false; for example
   * asGuest true with a null password goes straight to authorize with that null.
   */
  public void login( String loginOrEmail,  String password, boolean asGuest) {
    if (loginOrEmail == null || loginOrEmail.length() == 0) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.Enter_your_login_or_email_2")));
    } else {
      if (!asGuest && (password == null || password.length() == 0)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login_RootTemplateController.Enter_your_password")));
      } else {
        // Authorization is handed to the authentication manager with a LoginContext holding both
        // strings. A null entity result is treated as a failed login.
        Entity user = ServiceLocator.<IAuthenticationManager>getBean("authenticationManager").authorize(new LoginContext(loginOrEmail, password));
        if (EntityOperations.equals(user, null)) {
          // The same message highlights both the login and the password field, and does not say
          // which of the two was wrong.
          String text = ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Login._t_nThe_username_email_or_password_you_entered_is_incorrect");
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("login")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("login")).getWidgetId(), text));
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("password")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("password")).getWidgetId(), text));
        } else {
          // On success the user is logged in through the security navigator, with the "rememberMe"
          // checkbox value read from the form as a Boolean.
          ServiceLocator.<SecurityNavigator>getBean("securityNavigator").login(user, (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("rememberMe")).getWidgetId(), Boolean.class));
          // The reply is script that marks the login form with loginComplete = true and submits
          // it, so the browser posts to the AfterLogin action with the returnTo parameter rendered
          // into the form.
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var loginForm = cr.findGlobal(\"");
              // The form is found by the widget id of "loginForm", escaped as a JavaScript string
              // literal, the same way the page script finds the inputs.
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "loginForm"))));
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
      }
    }
  }






  /**
   * Returns the parsed Referer header of the current request. It returns null when the header is
   * missing or empty, or when it is not a valid URL; the last case is logged at error level.
   */
  private URL getRefererUrl() {
    HttpServletRequest servletRequest = BaseApplication.getRequest();
    String refererUrl = servletRequest.getHeader("Referer");
    URL ref = null;
    if (refererUrl != null && refererUrl.length() > 0) {
      try {
        ref = new URL(refererUrl);
      } catch (MalformedURLException e) {
        if (log.isErrorEnabled()) {
          log.error("Can't parse referer url", e);
        }
      }
    }
    return ref;
  }

  /**
   * True only if the "lastLoginError" session field holds a non-empty string; null and "" both
   * count as empty through isNotEmpty.
   */
  private boolean lastLoginErrorNotEmpty() {
    return isNotEmpty((String) BaseApplication.getSessionField("lastLoginError", true));
  }

  /**
   * Reads the stored error and then sets the field to null, so each stored message is returned
   * once.
   */
  private String getAndClearLastLoginError() {
    String result = (String) BaseApplication.getSessionField("lastLoginError", true);
    BaseApplication.setSessionField("lastLoginError", null, true);
    return result;
  }

  /**
   * The referer test takes priority: a match returns true whatever the bookmarklet parameter says.
   * Example: a referer whose path is "/app/Bookmarklet/new" lowercases to "/app/bookmarklet/new",
   * matches, and yields true.
   */
  private boolean isBookmarklet() {
    String projectKey = (String) null;
    // a referer under a bookmarklet path marks the request as a bookmarklet login
    URL ref = getRefererUrl();
    if (ref != null) {
      // getPath can be empty, for example when the referer has only a host; an empty or null path
      // skips the pattern and falls through to the parameter.
      String path = ref.getPath();
      if (path != null && path.length() > 0) {
        Pattern pattern = BOOKMARKLET_PATTERN;
        java.util.regex.Matcher matcher = pattern.matcher(path.toLowerCase());
        if (matcher.matches()) {
          return true;
        }
      }
    }
    // Falls back to the "bookmarklet" template parameter, which onEnter defaults to false before
    // any call made from onEnter.
    return (Boolean) getTemplateParameters().get("bookmarklet");
  }

  /**
   * Returns "" only for a desktop page that is not a bookmarklet. A bookmarklet opened in a
   * desktop browser still gets "mobile", the same as a mobile browser.
   */
  private String getBodyCss() {
    return (!(mobile) && !(isBookmarklet) ? "" : "mobile");
  }



  /**
   * With an action controller, the template parameters are rebuilt from the action's request
   * parameters through the typeConvertManager bean: username and returnTo as String, bookmarklet
   * and gateway as boolean. Without a controller, the superclass supplies them.
   */
  @SuppressWarnings(value = "unchecked")
  protected Map<String, Object> initTemplateParameters( ) {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("username", (String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) action.getActionParameters().get("username"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("bookmarklet", (Boolean) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) action.getActionParameters().get("bookmarklet"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("gateway", (Boolean) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) action.getActionParameters().get("gateway"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("returnTo", (String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) action.getActionParameters().get("returnTo"), String.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }
  
  
    
  /**
   * Null and the empty string both return false; any string of length one or more, including
   * whitespace only, returns true.
   */
  public static boolean isNotEmpty( String value) {
    return value != null && value.length() > 0;
  }




}
