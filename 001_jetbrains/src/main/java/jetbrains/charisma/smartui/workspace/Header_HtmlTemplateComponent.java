/*
 * Renders the application page header as HTML and handles the client events raised from it. The
 * header holds the logo, a menu bar, a credentials area and a help dropdown, followed by two
 * dialog children and a JavaScript block. Before each render, beforeRenderHandler fills the
 * userName and folder fields, which renderTemplate and doBuildComponentTree then read; for
 * application admins outside the hosted configuration it also queues disk-space warnings. Both
 * renderTemplate and doBuildComponentTree create or reuse the same named children ("ni", "uwf",
 * "nli", "nfd", "hlp"), and the handlers from initEventHandlers look those children up by name.
 * Method-call events from the browser are routed through these handlers to goToLoginScreen,
 * newIssueClickInvoke and toggleExceptionExpand.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.plugins.CharismaMenu;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.help.ShortcutsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.charisma.smartui.update.NewFeaturesDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.userWatchFolder.IssuesItemAndUserWatchFolders_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Header component of the page. The constructors without a parent or controller use the template
 * name "Header". The others take the name from the caller, and the parent's child lookups in this
 * class use that same name.
 */
public class Header_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child form: no action controller, attached to a parent component, with explicit template
   * parameters.
   */
  public Header_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without parameters; the superclass decides the initial parameter map.
   */
  public Header_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Form driven by an action controller with no parent component.
   */
  public Header_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Form with both an action controller and a parent; both are passed through unchanged.
   */
  public Header_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Detached instance named "Header" with parameters. doBuildComponentTree uses the matching
   * constructors of its children when there is no current component.
   */
  public Header_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Header", templateParameters);
  }

  /**
   * Detached instance named "Header" with no parameters.
   */
  public Header_HtmlTemplateComponent() {
    super(null, null, "Header");
  }

  /**
   * Registers the pre-render hook and every click and method-call handler. The event names come
   * from widget refs and event paths that renderTemplate writes into the markup (cn/id attributes
   * and the Webr.Event.callMethod script). If a ref or event path is renamed in one place, it must
   * be renamed in the other, or the event will no longer match.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Recomputed on every render, even for guests. Only the non-guest user menu reads it.
        Header_HtmlTemplateComponent.this.userName = Header_HtmlTemplateComponent.this.getUserNamePresentation();
        // The folder stays null when no "filterData" parameter is given. Otherwise it is the
        // filter's folder, which then flows into the "uwf" child, every main menu URL and the
        // Reports URL.
        Header_HtmlTemplateComponent.this.folder = (getTemplateParameters().get("filterData") == null ? null : ((FilterData) Header_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFolder());
        UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User");
        // Disk checks run only for users holding ADMIN_APP. The hosted configuration returns early
        // and skips both the low-space message and the exhaustion estimate.
        if (user.hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
          if (ConfigurationUtil.isYoutrackHosted()) {
            return;
          }
          PersistentEntityStore storeImpl = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
          // The threshold is 1024 * 1024L, that is 1,048,576 in the units getUsableSpace reports.
          // Below it, the hard "not enough space" message is shown instead of a time estimate.
          if (storeImpl.getUsableSpace() < 1024 * 1024L) {
            Widget.addCommandResponseSafe(Header_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(Header_HtmlTemplateComponent.this, "There is not enough space on the disk containing the database"));
          } else {
            // Reached only when space is above the threshold. The databaseBackupConfig bean is
            // looked up twice, and both lookups feed the same entity to the wrapper call.
            DatabaseBackupConfigImpl config = (DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("databaseBackupConfig"), "DatabaseBackupConfig");
            String fTime = config.getFormattedTimeToExhaustDisk((Entity) ServiceLocator.getBean("databaseBackupConfig"));
            // A null result means no estimate is available, and then no message is queued.
            if (fTime != null) {
              Widget.addCommandResponseSafe(Header_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(Header_HtmlTemplateComponent.this, "Free space on the disk containing your database is running low. At the current rate of disk space usage, the disk will run out of free space in " + fTime));
            }
          }
        }
      }
    };

    // The click on the "shorcuts" help item opens the dialog child registered as "hlp". That child
    // must already be in the children map from a render or tree build; otherwise get returns null
    // and the cast call throws.
    addEventHandler(new TemplateEventHandler(this.getWidget("shorcuts").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ShortcutsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("hlp")).showDlg();
      }
    }));

    // The "newFeatureItem" widget belongs to the "nli" child, so it is resolved through
    // FakeTemplateComponent.getChild by that child's name. It opens "nfd" with the arguments
    // (true, false). The header's own What's New link below passes (true, true); the flags are
    // interpreted inside the dialog class.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "nli").getWidget("newFeatureItem").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewFeaturesDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("nfd")).showDlg(true, false);
      }
    }));

    addEventHandler(new TemplateEventHandler(this.getWidget("newFeatures").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((NewFeaturesDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("nfd")).showDlg(true, true);
      }
    }));
    // Browser method calls send their arguments under names prefixed with "__param__". This
    // handler reads the location string and logs the user out through goToLoginScreen.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_goToLoginScreen")) {
      public void handle() {
        Header_HtmlTemplateComponent.this.goToLoginScreen(ControllerOperations.<String>getEventParameter("__param__location", java.lang.String.class));
      }
    });

    // Method-call event with no arguments; it invokes the onNewIssueClick callback with two nulls.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newIssueLinkClick")) {
      public void handle() {
        Header_HtmlTemplateComponent.this.newIssueLinkClick();
      }
    });

    // The event supplies selectedIssue and linkPrototype as Entity values. newIssueAsLinkClick
    // passes them on to the callback in the reverse order.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newIssueAsLinkClick")) {
      public void handle() {
        Header_HtmlTemplateComponent.this.newIssueAsLinkClick(ControllerOperations.<Entity>getEventParameter("__param__selectedIssue", jetbrains.exodus.entitystore.Entity.class), ControllerOperations.<Entity>getEventParameter("__param__linkPrototype", jetbrains.exodus.entitystore.Entity.class));
      }
    });

    // Triggered by the exception toggler that the JavaScript block in renderTemplate installs on
    // commonController.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_toggleExceptionExpand")) {
      public void handle() {
        Header_HtmlTemplateComponent.this.toggleExceptionExpand();
      }
    });
  }

  /**
   * Defaults "hideNewIssue" to false. Both renderTemplate and doBuildComponentTree cast this
   * parameter to Boolean and unbox it, which would throw a NullPointerException if the value were
   * null.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("hideNewIssue") == null) {
      this.getTemplateParameters().put("hideNewIssue", false);
    }
  }

  /**
   * Writes the header markup top to bottom. For each child it either reuses the component from the
   * previous tree (via getOldChildTemplateComponent, with fresh parameters) or constructs a new
   * one. It then registers the child under its template name and builds it inline at that point in
   * the output.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled name of "header" unless an "id" parameter
    // overrides it. That id also becomes the refresh target, so refreshing this component replaces
    // the whole header div.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"));
    this.setRefreshElementId(id);
    // When tryRenderHidden handles the component it returns true and nothing else is written. The
    // refresh id is already set by then.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("header"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"))));
    builderContext.append("\"");
    builderContext.append(" class=\"header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a href=\"");
    // The logo links to the Dashboard template. Its image URL comes from the applicationMetaData
    // entity, and its alt and title come from the central manager's application name.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName")));
    builderContext.append("\" class=\"logo\"><img src=\"");
    builderContext.append(HtmlStringUtil.html(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    builderContext.append(HtmlStringUtil.html(125));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("\"");
    builderContext.append("/></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"sb-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The create-issue item is omitted when hideNewIssue is true. The "ni" child receives the
    // header's filterData parameter as is, which may be null.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue")) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"menu-item createIssue\">");
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("filterData", (jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        // A child found from the previous tree keeps its own state, and only its parameter map is
        // replaced. Without a current component (the else branch), a parentless child is created
        // and is not registered anywhere.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NewIssueMenuItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new NewIssueMenuItem_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "ni" and the registration below let getChildrenTemplateComponents find this
      // child by name later.
      childTemplateComponent.setRefName("ni");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // The issues item and watch folders child is always rendered and receives the folder field
    // from beforeRenderHandler.
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    childTemplateParameters1.put("folder", folder);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "uwf";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("uwf");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Only main menu items reporting isVisible are rendered, in the order getItems returns them.
    // Each link URL is built from the folder and the "query" template parameter, and either may be
    // null.
    for (CharismaMenuItem mainMenuItem : Sequence.fromIterable(((CharismaMenu) ServiceLocator.getBean("mainMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {
      public boolean accept(CharismaMenuItem it) {
        return it.isVisible();
      }
    })) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"sb-menu-item\"><a");
      builderContext.append(" class=\"topmenu-btn sb-top-btn topmenu-fellow\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(mainMenuItem.getUrl(folder, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))));
      builderContext.append("\">");
      // Unlike the href, the title is appended without HtmlStringUtil.html.
      builderContext.append(mainMenuItem.getTitle());
      builderContext.append("</a></li>");
      builderContext.appendNewLine();
    }
    // The Reports link is always the last menu entry and uses the same folder and query as the
    // main menu items.
    builderContext.append("<li class=\"sb-menu-item\"><a");
    builderContext.append(" class=\"topmenu-btn sb-top-btn topmenu-fellow sb-border-right3\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(ReportRenderingSettings.getUrl(folder, (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"))));
    builderContext.append("\">Reports</a></li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // For guests the class attribute becomes "credentials guest"; otherwise it keeps a trailing
    // space.
    builderContext.append("<div class=\"credentials ");
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.append("guest");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "nli" child takes an empty parameter map. It hosts the newFeatureItem widget handled in
    // initEventHandlers, and the callback from refreshNewFeaturesItem refreshes it.
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "nli";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new NewFeaturesListItem_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new NewFeaturesListItem_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("nli");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    // The Administration link appears only when hasAccessAdminUI holds for the current user. Its
    // target URI is also taken from the user.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessAdminUI(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminLink"))));
      builderContext.append("\"");
      builderContext.append(" class=\"administration-menu\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getAdminUIUri(CurrentUserResidence.getResident())));
      builderContext.append("\">Administration</a>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // Guests see a Log in link, plus a Sign up link to the authentication manager's registration
    // URL only when UserImpl.canBeCreated() allows new users.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.append(" Guest<span class=\"login\"><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Log in</a>");
      if (UserImpl.canBeCreated()) {
        builderContext.append("or <a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("registerLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("registerLink"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getRegistrationUrl()));
        builderContext.append("\">Sign up</a>");
      }
      builderContext.append("</span>");
    } else {
      // Signed-in users get a menu button whose text is the short name and whose title is the full
      // name. The title is empty unless the name was truncated, so a tooltip appears only for long
      // names. The menu holds Profile and Log out.
      builderContext.append("<span class=\"login\"><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userMenu"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userMenu"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(this.userName._1()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-menu-button\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(this.userName._0()));
      builderContext.append("<span class=\"jt-menu-btn-arrow\"></span></a><ul class=\"jt-menu\"><li><a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin")));
      builderContext.append("\">Profile</a></li><li");
      builderContext.append(" class=\"jt-menu-separator\"");
      builderContext.append("></li><li><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoutLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoutLink"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Log out</a></li></ul>");
      builderContext.append("</span>");
    }
    // The help dropdown is always rendered. Shortcuts opens the "hlp" dialog through the
    // "shorcuts" click handler, and the external entries open in a new window.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button jt-menu-button\"");
    builderContext.append("><span class=\"sb-menu-help-in\">?</span><span class=\"jt-menu-btn-arrow\"></span></a><ul class=\"jt-menu\"><li><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shorcuts"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shorcuts"))));
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">Shortcuts</a></li><li><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
    builderContext.append("\">Wiki help</a></li><li><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("faq"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("faq"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.FAQ_URL));
    builderContext.append("\">FAQ</a></li><li");
    builderContext.append(" class=\"jt-menu-separator\"");
    builderContext.append("></li><li><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineHelp"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl));
    builderContext.append("\">Online help</a></li><li><a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("onlineDemos"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("onlineDemos"))));
    builderContext.append("\"");
    builderContext.append(" target=\"_blank\" href=\"");
    builderContext.append(HtmlStringUtil.html("http://demos.example/channel/tracker"));
    builderContext.append("\">Online demos</a></li>");
    // The calendar entry is added only in the hosted configuration.
    if (ConfigurationUtil.isYoutrackHosted()) {
      builderContext.append("<li><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calendar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calendar"))));
      builderContext.append("\"");
      builderContext.append(" target=\"_blank\" href=\"");
      builderContext.append(HtmlStringUtil.html("http://wiki.example/pages/viewpage.action?pageId=46046683"));
      builderContext.append("\">Events &amp; Maintenance Calendar</a></li>");
    }
    builderContext.append("");
    // What's New is offered only when the feature list sorted for the current user is non-empty.
    // Its click is handled by the "newFeatures" handler.
    if (Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getAllFeaturesSorted(CurrentUserResidence.getResident())).isNotEmpty()) {
      builderContext.append("<li><a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newFeatures"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newFeatures"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">What&#39;s New</a></li>");
    }
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
    // "featuresSeen" receives a callback rather than a value. A new callback is created on each
    // render, and the dialog may call it to refresh the "nli" child.
    childTemplateParameters4.put("featuresSeen", ((Header_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshNewFeaturesItem());
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent7 != null) {
      String childTemplateName = "nfd";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 == null) {
        childTemplateComponent4 = new NewFeaturesDialog_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters4);
      } else {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      }
    } else {
      childTemplateComponent4 = new NewFeaturesDialog_HtmlTemplateComponent();
      childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
    }
    childTemplateComponent4.setRefName("nfd");
    TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent8 != null) {
      currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    }
    // The wrapper instance is not stored, so it can affect the child only through its constructor,
    // which receives the child. It declares that the child should not be rendered unwrapped.
    new AbstractWrapper(childTemplateComponent4) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    Map<String, Object> childTemplateParameters5 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent5;
    if (currentTemplateComponent9 != null) {
      String childTemplateName = "hlp";
      childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent5 == null) {
        childTemplateComponent5 = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName, childTemplateParameters5);
      } else {
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
      }
    } else {
      childTemplateComponent5 = new ShortcutsDialog_HtmlTemplateComponent();
      childTemplateComponent5.setTemplateParameters(childTemplateParameters5);
    }
    childTemplateComponent5.setRefName("hlp");
    TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent10 != null) {
      currentTemplateComponent10.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
    }
    // Same wrapping as for "nfd", applied to the shortcuts dialog.
    new AbstractWrapper(childTemplateComponent5) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // The script is collected into the page's JavaScript content block instead of inline markup.
    // It passes the shortcuts widget's id to the client-side Header and, when commonController
    // exists, installs a toggler that calls the toggleExceptionExpand event.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.Header.getInstance().setHelpLink(cr.findGlobal(\"");
    // JsStringUtil.stringLiteral escapes the widget id so it fits inside the surrounding
    // JavaScript double quotes.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "shorcuts"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (commonController) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("commonController.setExceptionStateToggler(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleExceptionExpand")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    // Closes the indent opened after the header div's start tag; the final </div> ends the element
    // whose id is the refresh target.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup. It uses the same five children, names
   * and parameters as renderTemplate, so the handlers can find them. When a current component
   * exists, every child is registered. Any parameter change made in renderTemplate must be
   * repeated here, or the built tree and the rendered tree will disagree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same unboxing of hideNewIssue as in renderTemplate; when it is true, no "ni" child is
    // added to the tree.
    if (!(Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue")) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("filterData", (jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NewIssueMenuItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Detached case: the child is built from the parameter constructor with no parent and is
        // not registered.
        childTemplateComponent = new NewIssueMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // The folder field holds whatever the most recent beforeRenderHandler run stored, and stays
    // null until one has run.
    childTemplateParameters1.put("folder", folder);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "uwf";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new IssuesItemAndUserWatchFolders_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "nli";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new NewFeaturesListItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new NewFeaturesListItem_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
    // As in renderTemplate, a new refresh callback is created for the "nfd" dialog on each tree
    // build.
    childTemplateParameters3.put("featuresSeen", ((Header_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshNewFeaturesItem());
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "nfd";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new NewFeaturesDialog_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new NewFeaturesDialog_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent4;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "hlp";
      childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent4 != null) {
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
      } else {
        childTemplateComponent4 = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);
      }
      currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
    } else {
      childTemplateComponent4 = new ShortcutsDialog_HtmlTemplateComponent(childTemplateParameters4);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
  }

  /**
   * A pair of short display name and full name, filled by beforeRenderHandler from
   * getUserNamePresentation; index 0 is the text and index 1 the title.
   */
  private Tuples._2<String, String> userName;
  /**
   * The current filter folder, or null. It is shared by beforeRenderHandler, renderTemplate and
   * doBuildComponentTree.
   */
  private Entity folder;

  public String getScriptletBookmark() {
    return ScriptletBookmark.getContent();
  }

  /**
   * Ends the session through the security navigator. It passes the location sent by the browser
   * together with the logout URL from the authentication manager.
   */
  private void goToLoginScreen(String location) {
    SecurityNavigator securityNavigator = (SecurityNavigator) ServiceLocator.getBean("securityNavigator");
    IAuthenticationManager authenticationManager = (IAuthenticationManager) ServiceLocator.getBean("authenticationManager");
    String logoutRedirectURL = authenticationManager.getLogout().url();
    securityNavigator.logout(location, logoutRedirectURL);
  }

  /**
   * Calls the optional "onNewIssueClick" callback parameter with (value, selectedIssue). When no
   * callback was supplied, the click does nothing.
   */
  private void newIssueClickInvoke(Entity value, Entity selectedIssue) {
    if ((_FunctionTypes._void_P2_E0) getTemplateParameters().get("onNewIssueClick") != null) {
      ((_FunctionTypes._void_P2_E0) getTemplateParameters().get("onNewIssueClick")).invoke(value, selectedIssue);
    }
  }

  /**
   * The plain new-issue link: no link prototype and no selected issue.
   */
  public void newIssueLinkClick() {
    newIssueClickInvoke(null, null);
  }

  /**
   * The linkPrototype becomes the callback's first argument and selectedIssue its second, the
   * reverse of this method's parameter order.
   */
  public void newIssueAsLinkClick(Entity selectedIssue, Entity linkPrototype) {
    newIssueClickInvoke(linkPrototype, selectedIssue);
  }

  /**
   * Truncates names longer than 50 characters. For example, a 60-character name gives a short name
   * of its first 50 characters plus "..." (53 characters) and a full name of all 60. A name of
   * exactly 50 characters gives the name itself and an empty full name.
   */
  public Tuples._2<String, String> getUserNamePresentation() {
    String name = PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "fullName", String.class, null);
    boolean nameIsTooLong = (name.length() > 50);
    String shortName = (nameIsTooLong ? StringUtils.substring(name, 0, 50) + "..." : name);
    String fullName = (nameIsTooLong ? name : "");
    return MultiTuple.from(shortName, fullName);
  }

  /**
   * Returns a deferred action instead of refreshing immediately. When invoked, it looks up the
   * "nli" child registered at that moment and queues its refresh as a command response on that
   * child.
   */
  private _FunctionTypes._void_P0_E0 refreshNewFeaturesItem() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((NewFeaturesListItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("nli")), HtmlTemplate.refresh(((NewFeaturesListItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Header_HtmlTemplateComponent.this).get("nli"))));
      }
    };
  }

  /**
   * Flips the profile's exceptionsCollapsed flag through toggleExceptionView, then reads the flag
   * after the toggle. The popup therefore reports the new default; reading it before the toggle
   * would report the old state.
   */
  public void toggleExceptionExpand() {
    Entity userProfile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");
    UserProfileImpl profile = (UserProfileImpl) DnqUtils.getPersistentClassInstance(userProfile, "UserProfile");
    profile.toggleExceptionView(userProfile);
    boolean isCollapsed = PrimitiveAssociationSemantics.get(userProfile, "exceptionsCollapsed", Boolean.class, null).booleanValue();
    // The message is final so the anonymous builder below can capture it; for example, after
    // collapsing it reads "Exception stack traces are collapsed by default".
    final String msg = "Exception stack traces are " + (isCollapsed ? "collapsed" : "expanded") + " by default";
    // The script is built as a string and sent as a JavaScript eval response.
    // ContentBuilder.toString receives false and this component along with the builder function.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        // The message is escaped as a JavaScript string literal; 2000 is passed as the popup's
        // second argument.
        builderContext.append(JsStringUtil.stringLiteral(msg));
        builderContext.append("\", 2000);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }
}
