/*
 * Renders the page header as HTML: a logo link, a Help menu with a shortcuts dialog child, either
 * guest login/sign-up links or a user menu, an optional New Issue link, Issues and Dashboard
 * links, and an Administration link for users who may open it. Client events are mapped in
 * initEventHandlers to the public methods, and each of those methods runs its body through the
 * transaction executor built in createExecutor. Template parameters projectKey, hideNewIssue,
 * returnTo and onNewIssueClick steer the output and the actions. renderTemplate relies on onEnter
 * having defaulted hideNewIssue and on initTemplateVariables having stored userName. The shortcuts
 * dialog child is found or created under the name "hlp" in both renderTemplate and
 * doBuildComponentTree, so the click handler can look it up under that key.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.help.ShortcutsDialog_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A header template component whose constructors differ only in whether a parent component, an
 * action controller, a template name and a parameter map are given; the no-name forms use the
 * template name "Header".
 */
public class Header_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: no action controller is passed, only the parent component that owns this header.
   */
  public Header_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Header_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form with an action controller and no parent component.
   */
  public Header_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Header_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Stand-alone form with the fixed template name "Header" and the given parameters.
   */
  public Header_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Header", templateParameters);
  }

  public Header_HtmlTemplateComponent() {
    super(null, null, "Header");
  }

  @Override
  protected void initEventHandlers() {
    // A click on the widget "shorcuts" (the same name the Help menu link uses as its ref path)
    // opens the dialog held as child "hlp". The child must already be registered under that key by
    // renderTemplate or doBuildComponentTree before the click arrives, because the handler casts
    // the lookup result directly.
    addEventHandler(new TemplateEventHandler(getWidget("shorcuts").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        (((ShortcutsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("hlp"))).showDlg();
      }

    }) 
    );
    // Each methodCall_ event path is named after the method it calls, so a client call to that
    // path runs the matching method on this component.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getScriptletBookmark")) {
      @Override
      public void handle() {
        Header_HtmlTemplateComponent.this.getScriptletBookmark();
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToLoginScreen")) {
      @Override
      public void handle() {
        // The client sends the target location as the event parameter "__param__location";
        // goToLoginScreen uses it only when the returnTo template parameter is absent.
        Header_HtmlTemplateComponent.this.goToLoginScreen(ControllerOperations.getEventParameter("__param__location", String.class));
      }
    }
    );
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueLinkClick")) {
      @Override
      public void handle() {
        Header_HtmlTemplateComponent.this.newIssueLinkClick();
      }
    }
    );
    // The handler runs getUserNamePresentation for its effect and discards the returned tuple.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getUserNamePresentation")) {
      @Override
      public void handle() {
        Header_HtmlTemplateComponent.this.getUserNamePresentation();
      }
    }
    );
  }

  @Override
  protected void createExecutor() {
    // The four action methods all read this executor, so it must be set before any of them is
    // called.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Stores the name as a pair: element 0 is the text shown in the user menu and element 1 is its
    // title. The value comes from the builder's current component rather than from this, so the
    // pair belongs to whichever header is being built.
    getTemplateVariables().put("userName", ((Header_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUserNamePresentation());
  }

  @Override
  protected void onEnter() {
    // Gives hideNewIssue a default of false because renderTemplate unboxes it straight to a
    // primitive boolean; a missing value would fail there.
    if (getTemplateParameters().get("hideNewIssue") == null) {
      getTemplateParameters().put("hideNewIssue", false);
    }

    if (((Boolean) getTemplateParameters().get("hideNewIssue")) == null) {
      getTemplateParameters().put("hideNewIssue", false);
    }

  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id used for partial refresh comes from the request parameter "header". When
    // tryRenderHidden returns true, nothing more is written.
    String id = ParameterUtil.getParameterString("header");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("header")));
    builderContext.append("\" class=\"header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The logo links to the Dashboard template, passing the current projectKey template parameter
    // as a query parameter that the typeConvertManager bean converts.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new QueryParameter("projectKey", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\" class=\"logo\"><img src=\"");
    // The logo image URL is read from the application metadata persistent object. The application
    // name from the centralManager bean is written as both alt and title text.
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(ApplicationMetaDataImpl.getInstance(), "ApplicationMetaData")).getLogoUrl(ApplicationMetaDataImpl.getInstance())));
    builderContext.append("\" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"/></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"menu-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The class list keeps a trailing space so that "guest" can be appended as a second class when
    // the current user is a guest.
    builderContext.append("<ul class=\"main-menu ");
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.append("guest");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li class=\"main-menu-item helpItem\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // Each interactive link gets a cn attribute holding its ref path, template parameter
    // attributes, and an id built from its labeled input name and passed through checkId. The
    // client uses these to send events back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button\"");
    builderContext.append(">Help</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcuts"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcuts"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Shortcuts</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineHelp"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    // Online help opens the help base URL in a new browser window.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
    builderContext.append("\">Online help</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The shortcuts dialog is reused from the previous render when a child named "hlp" exists,
    // which keeps the same instance across re-renders. Otherwise a new one is created under this
    // component. Either way it gets a fresh, empty parameter map.
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "hlp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a stand-alone dialog is created and given the parameters. It is
      // not registered as a child, so the click handler would not find it.
      childTemplateComponent = new ShortcutsDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("hlp");
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The wrapper instance is not stored anywhere; its shouldRenderUnWrapped returns false for
    // every builder context.
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    // The dialog's own markup is written inline at this point, inside the Help list item.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("userLi")));
    builderContext.append("\" class=\"main-menu-item login\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This is the same guest check as the one that set the menu class. A guest sees "guest" with a
    // Log in link, and a Sign up link too when UserImpl.canBeCreated() allows new accounts; any
    // other user gets the user menu instead.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("guest");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Log in</a>");
      builderContext.appendNewLine();
      if (UserImpl.canBeCreated()) {
        builderContext.appendIndent();
        builderContext.append("or");
        builderContext.appendNewLine();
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
        // Sign up is a plain link to the RegisterUserForm template rather than a client event,
        // although it still carries a cn and id.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("RegisterUserForm", "")));
        builderContext.append("\">Sign up</a>");
        builderContext.appendNewLine();
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userMenu"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title is element 1 of the userName pair. It holds the full name only when the shown
      // name was cut; otherwise it is empty.
      builderContext.append(HtmlStringUtil.html((((Tuples._2) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("userName")))._1()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The visible text is element 0 of the pair: the full name, or its first MAX_FIELD_LENGTH
      // characters followed by "...".
      builderContext.append(HtmlStringUtil.html((((Tuples._2) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("userName")))._0()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ul class=\"jt-menu\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The Profile link goes to the User template with "userLogin" and carries no projectKey,
      // unlike the Issues and Dashboard links.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin")));
      builderContext.append("\">Profile</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // Log out is a javascript:void(0) link, so it does nothing by itself; only its cn and id
      // give the client a handle on it.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoutLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoutLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Log out</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li class=\"main-menu-item user\">Welcome,</li>");
    builderContext.appendNewLine();
    // Unboxes hideNewIssue directly, which is safe only because onEnter replaced a missing value
    // with false. When the value is true, the whole New Issue item is left out.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue"))) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"main-menu-item createIssue\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssueLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The tooltip shows the keystroke registered as "NewIssue" in the keyContainer bean, so the
      // link's title tracks the configured shortcut.
      builderContext.append(HtmlStringUtil.html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NewIssue").getPresentation()));
      builderContext.append("\"");
      builderContext.append(" class=\"newIssueBut\"");
      builderContext.append(" href=\"");
      // The link only sets the URL fragment to newissue=yes. The server-side newIssueLinkClick
      // runs only when the client calls its event path.
      builderContext.append(HtmlStringUtil.html("#newissue=yes"));
      builderContext.append("\">New Issue</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<li class=\"main-menu-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    // Issues and Dashboard links both pass the same projectKey template parameter as the logo
    // link, so all three stay scoped to one project.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">Issues</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li class=\"main-menu-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new QueryParameter("projectKey", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\">Dashboard</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    // The Administration item is written only when the current user has access to the admin UI,
    // and its target URI is taken from that user as well.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessAdminUI(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"main-menu-item\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getAdminUIUri(CurrentUserResidence.getResident())));
      builderContext.append("\">Administration</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // These three decreaseIndent calls undo, in reverse order, the increases made after opening
    // the main menu list, the menu wrapper and the header div, which keeps the indentation
    // balanced.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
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
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    TemplateComponent childTemplateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    // Only when a current component exists is the dialog registered as a child. Otherwise it is
    // created from the parameter map alone and left unregistered.
    if (currentTemplateComponent != null) {
      String childTemplateName = "hlp";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new ShortcutsDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Every action method follows the same pattern. If the thread already has a session and it is
   * the executor's own session, the body runs inside it. Otherwise prolog opens a transaction,
   * start begins it, and epilog in the finally block closes it, even when the body throws. In its
   * own transaction a failure goes to handleException and is replaced by DoNothingException;
   * inside an inherited one, runtime exceptions pass through and checked ones are wrapped in
   * RuntimeException.
   */
  public String getScriptletBookmark() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // The identity check against exec.getSession() decides ownership. Only a session that belongs
    // to this executor is reused; any other thread session leads to a new prolog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Returns the scriptlet bookmark content; the return happens before the finally block closes
      // any transaction this method opened.
      return ScriptletBookmark.getContent();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Logs the user out, then queues a JavaScript redirect to the LoginForm template. The returnTo
   * template parameter, when present, wins over the location sent by the client and is what the
   * logout receives. Logout runs before the redirect response is added, so a logout failure means
   * no redirect is queued.
   */
  private void goToLoginScreen(String location) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).logout((String) getTemplateParameters().get("returnTo") == null ? location : (String) getTemplateParameters().get("returnTo"));
      addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("LoginForm", "")));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Calls the onNewIssueClick callback from the template parameters when one was supplied; without
   * it the click does nothing. The callback runs inside this method's transaction handling, so its
   * exceptions follow the same rules.
   */
  public void newIssueLinkClick() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onNewIssueClick")) != null) {
        (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onNewIssueClick"))).invoke();
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reads the current user's fullName and returns a pair of display text and title text. A name
   * longer than UserImpl.MAX_FIELD_LENGTH is cut to that many characters plus "..." and also
   * returned whole as the title; a shorter or equal name is returned as is with an empty title.
   */
  public Tuples._2<String, String> getUserNamePresentation() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String name = (String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "fullName", String.class, null);
      // The test is strictly greater than, so a name of exactly MAX_FIELD_LENGTH characters stays
      // whole. For example, if the limit were 10, "abcdefghijklmno" (15 characters) would give
      // "abcdefghij..." with the full string as title.
      boolean nameIsTooLong = name.length() > UserImpl.MAX_FIELD_LENGTH;
      return MultiTuple.<String,String>from(nameIsTooLong ? StringUtils.substring(name, 0, UserImpl.MAX_FIELD_LENGTH) + "..." : name, nameIsTooLong ? name : "");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory for the page that includes a header. It reuses the previous child with the given name
   * when a current component exists, or creates one under that parent; with no current component
   * it creates a stand-alone "Header". In every case the given parameters replace the old ones,
   * and the factory does not register the component as a child itself.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Header_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
