/*
 * Renders the page header as a div holding a script that builds a menu configuration and hands it
 * to a client-side controller, followed by three child components: watch folders, a new-features
 * popup and a shortcuts dialog. The steps run in order: onEnter fills parameter defaults and
 * caches the current user, the before-render handler computes per-request flags and may queue
 * disk-space warnings, and renderTemplate writes the HTML and JavaScript. Every branch condition
 * in that script is evaluated on the server and written as a literal true or false. The browser
 * calls back through event paths registered in initEventHandlers, which lead to private handlers
 * and to callbacks passed in as template parameters.
 */
package jetbrains.charisma.smartui.workspace;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.authentication.IAuthenticationManager;
import jetbrains.charisma.installation.Settings_RootHtmlTemplateComponent;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.maintenance.DatabaseBackup_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.DatabaseExport_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.IssueLinkTypes_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.JiraIntegration_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.Statistics_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.TextIndex_RootHtmlTemplateComponent;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.CharismaMenu;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.charisma.smartadmin.group2.Groups_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.EditProject_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.Projects_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.role2.Roles_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.user2.Users_RootHtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.fullScreenIssue.Issue_RootHtmlTemplateComponent;
import jetbrains.charisma.smartui.help.ShortcutsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newIssueRoot.NewIssue_RootHtmlTemplateComponent;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent;
import jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.welcomeScreen.Dashboard_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class HeaderNew_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Folder of the current filter, or null when no "filterData" parameter is given. It is set in
   * the before-render handler and feeds the Issues link URL, the plugin menu URLs and the "folder"
   * parameter of the watch-folders child.
   */
  private Entity folder;
  /**
   * Set when a new issue has just been created. onEnter resets it to false, and
   * append$NewIssueCreated or set$NewIssueCreated can raise it. While true, canLink allows the
   * link dropdown even when the filter has no results.
   */
  private boolean newIssueCreated;
  /**
   * Chooses, in the emitted script, between a plain create button and a create button with a
   * link-type dropdown. It is recomputed before each render and is false on the dashboard root
   * page whatever the permissions.
   */
  private boolean showLinkIssueDropdown;
  /**
   * Current user captured in onEnter. The title, profile, switcher and create-permission checks
   * read this field, while the disk warning, admin menu and canLink checks call
   * CurrentUserResidence.getResident() again.
   */
  private Entity loggedUser;
  /**
   * Features the cached user has not yet seen, fetched before render. A non-empty sequence adds
   * the "whats new" entry on the right of a non-admin header; an empty one writes if (false)
   * around it.
   */
  private Iterable<Feature> unseenFeatures;
  /**
   * Copied from ConfigurationUtil.showRingStripe() in onEnter. When true, the script include is
   * skipped and the user block goes into config['header'] instead of menuRight['user'].
   */
  private boolean showRingHeader;

  /**
   * The six constructors differ only in which action controller and parent they pass to the base
   * class. The map-only and parameterless forms have neither and use "HeaderNew" as the template
   * name.
   */
  public HeaderNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "HeaderNew", templateParameters);
  }

  public HeaderNew_HtmlTemplateComponent() {
    super(null, null, "HeaderNew");
  }

  /**
   * Installs the before-render step and one handler per client-callable method. Each handler
   * listens on getEventPath("methodCall_<name>"), the same string the rendered script passes to
   * Webr.Event.callMethod, so the Java path and the script path must stay identical or the
   * browser's call reaches nothing.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The "filterData" parameter is read twice, once for the null check and once for
        // getFolder. A missing parameter therefore leaves folder null instead of failing.
        HeaderNew_HtmlTemplateComponent.this.folder = (((FilterData) HeaderNew_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")) == null ? null : ((FilterData) HeaderNew_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFolder());

        // Disk warnings are queued only for users holding ADMIN_APP on an installation that is not
        // hosted. Usable space below 1048576 (1024 × 1024) gives the "not enough space" message;
        // otherwise the projected-exhaustion message is checked instead, so at most one of the two
        // is shown.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()) && !ConfigurationUtil.isYoutrackHosted()) {
          if (((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getUsableSpace() < 1048576) {
            Widget.addCommandResponseSafe(HeaderNew_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(HeaderNew_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.There_is_not_enough_space_on_the_disk_containing_the_database2")));
          } else {
            // The backup config entity is looked up twice from the service locator: once to get
            // its persistent class and once as the argument. A null result skips the message; a
            // non-null one is placed into the {0} slot of the localized text.
            String fTime = ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "DatabaseBackupConfig")).getFormattedTimeToExhaustDisk((Entity) ServiceLocator.getBean("databaseBackupConfig"));
            if (fTime != null) {
              Widget.addCommandResponseSafe(HeaderNew_HtmlTemplateComponent.this, BaseHtmlTemplate.showInlineSystemMessage(HeaderNew_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Free_space_on_the_disk_containing_your_database_is_running_low_At_the_current_rate_of_disk_space_usage_the_disk_will_run_out_of_free_space_in_{0}2", fTime)));
            }
          }
        }
        // On the dashboard root page the link dropdown is always off. Elsewhere canLink decides,
        // and it needs CREATE_ISSUE and LINK_ISSUE plus either a newly created issue or a filter
        // with results.
        HeaderNew_HtmlTemplateComponent.this.showLinkIssueDropdown = !(builderContext.getNonLayoutRootTemplateComponent() instanceof Dashboard_RootHtmlTemplateComponent) && HeaderNew_HtmlTemplateComponent.this.canLink();

        // Uses loggedUser, which onEnter sets. The result is read later in renderTemplate to
        // decide whether the right-hand whatsNew entry is written.
        HeaderNew_HtmlTemplateComponent.this.unseenFeatures = ((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(HeaderNew_HtmlTemplateComponent.this.loggedUser);
      }
    };
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_goToLoginScreen")) {
      public void handle() {
        // The script's goToLoginScreen callback sends window.location under __param__location. The
        // value is converted to String here before goToLoginScreen passes it on.
        goToLoginScreen(((String) ControllerOperations.getEventParameter("__param__location", String.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_existingDraftClick")) {
      public void handle() {
        existingDraftClick(((String) ControllerOperations.getEventParameter("__param__id", String.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueLinkClick")) {
      public void handle() {
        newIssueLinkClick();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueAsLinkClick")) {
      public void handle() {
        // The linkIssue script function supplies these three values: the focused issue id, the
        // chosen link prototype and the direction flag. They are converted to Entity, Entity and
        // Boolean and then passed on in that order.
        newIssueAsLinkClick(((Entity) ControllerOperations.getEventParameter("__param__selectedIssue", Entity.class)), ((Entity) ControllerOperations.getEventParameter("__param__linkPrototype", Entity.class)), ((Boolean) ControllerOperations.getEventParameter("__param__inward", Boolean.class)));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleExceptionExpand")) {
      public void handle() {
        toggleExceptionExpand();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_canLink")) {
      public void handle() {
        canLink();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshWatchFolderCombo")) {
      public void handle() {
        refreshWatchFolderCombo();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showShortcutsDialog")) {
      public void handle() {
        showShortcutsDialog();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showNewFeaturesDialog")) {
      public void handle() {
        showNewFeaturesDialog();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getIssueToggleTooltip")) {
      public void handle() {
        getIssueToggleTooltip();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getCreateIssueToggleTooltip")) {
      public void handle() {
        getCreateIssueToggleTooltip();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLoginTitle")) {
      public void handle() {
        getLoginTitle();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getLoginLogoutTitle")) {
      public void handle() {
        getLoginLogoutTitle();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getSignUpTitle")) {
      public void handle() {
        getSignUpTitle();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getSwitcherTitle")) {
      public void handle() {
        getSwitcherTitle();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getRegisterFormUrl")) {
      public void handle() {
        getRegisterFormUrl();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getProfileUrl")) {
      public void handle() {
        getProfileUrl();
      }
    });
  }

  /**
   * Fluent setter that returns this so calls can be chained. onEnter assigns false to the same
   * field, so a value set before onEnter runs does not survive it.
   */
  public HeaderNew_HtmlTemplateComponent append$NewIssueCreated(boolean newIssueCreated) {
    this.newIssueCreated = newIssueCreated;
    return this;
  }

  /**
   * Defaults adminView and hideNewIssue to false because renderTemplate unboxes both through a
   * (Boolean) cast, and a null value would fail there. Values already present, including an
   * explicit false, are left alone.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("adminView") == null) {
      getTemplateParameters().put("adminView", false);
    }
    if (((Boolean) getTemplateParameters().get("hideNewIssue")) == null) {
      getTemplateParameters().put("hideNewIssue", false);
    }
    // Cleared on every entry, so the link dropdown depends on filter results unless the flag is
    // raised again afterwards.
    this.newIssueCreated = false;

    // Cached once so the title, profile, switcher and create checks in renderTemplate all refer to
    // the same user object during this render.
    this.loggedUser = CurrentUserResidence.getResident();

    // Read once so every place in the script that tests showRingHeader sees the same value during
    // this render.
    showRingHeader = ConfigurationUtil.showRingStripe();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Takes the "id" parameter when one is given, otherwise the full labeled input name for
    // "header". Registering it as the refresh element id lets a later refresh replace this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"));
    setRefreshElementId(id);

    // When the framework renders this component hidden, nothing below is written and no child
    // component is built in this method.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("header"));
    builderContext.append("\"");
    //adding template parameter attributes
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("header"))));
    builderContext.append("\"");
    builderContext.append(" class=\"header\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The standalone script bundle is included only when the stripe header is off.
    if (!((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showRingHeader) {

      builderContext.appendIndent();
      builderContext.append("<script src=\"");
      builderContext.append(webr.framework.function.HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("ring/youtrack-standalone.min.js", true)));
      builderContext.append("\"></script>");
      builderContext.appendNewLine();
    }


    // Everything from here to the closing script tag forms one self-invoking function. config,
    // menuLeft, menuRight and the helper variables stay local to it; only the RingController built
    // at the end receives them.
    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");

    builderContext.appendIndent();
    builderContext.append("(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var config = {};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var menuLeft = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var menuRight = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("config['menu'] = {};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("config.serviceId = \"");
    // serviceId is read from the "serviceId" property of the ringSettings entity. Like every
    // server string placed between double quotes in this script, it is escaped with
    // JsStringUtil.stringLiteral.
    builderContext.append(JsStringUtil.stringLiteral(((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "serviceId", String.class, null))));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // The logo links to the Dashboard template. Its title is the application name and the
    // localized "Dashboard" text joined by one space.
    builderContext.append("menuLeft['logo'] = {\"image\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("applicationMetaData")), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData"))));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Dashboard", "folderName")));
    builderContext.append("\", \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Dashboard")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("menuLeft['issues'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Issues")));
    builderContext.append("\", \"url\": \"");
    // The Issues link keeps the current folder and search. folderId comes from
    // SpecialFolders.getFqFolderId(folder), q comes from the "query" template parameter, and both
    // are converted through the typeConvertManager bean.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", SpecialFolders.getFqFolderId((this.folder)), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query")), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))))));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Conditions like this are evaluated in Java and written as the literal true or false; with
    // adminView false this line becomes if (true) {. The Java code beneath runs the same way in
    // both cases, so the text of every branch is emitted and the browser just takes the fixed
    // path.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("adminView"))));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (");
    // The switcher is offered only when the newUiFeatureFlag bean is enabled and the page root is
    // either the issue list or a single issue page.
    builderContext.append(Boolean.toString(((PerGroupFeatureFlag) ServiceLocator.getBean("newUiFeatureFlag")).isEnabled() && (builderContext.getNonLayoutRootTemplateComponent() instanceof Issues_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof Issue_RootHtmlTemplateComponent)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuRight['switcher'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSwitcherTitle()));
    builderContext.append("\", \"className\": \"");
    // The profile flag newUIswitcherSeen picks the class: when true the entry gets
    // "yt-header__new-ui", when false it gets the "_unseen" modifier as well. getSwitcherTitle
    // uses the same flag to pick its label.
    builderContext.append(JsStringUtil.stringLiteral(((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.loggedUser, "profile"), "newUIswitcherSeen", Boolean.class, null)) ? "yt-header__new-ui" : "yt-header__new-ui yt-header__new-ui_unseen"));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    // Reads the unseenFeatures field from the before-render handler. An empty sequence writes if
    // (false), so no entry is added on the right.
    builderContext.append(Boolean.toString(Sequence.fromIterable(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).unseenFeatures).isNotEmpty()));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuRight['whatsNew'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Whats_New")));
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__whats-new\" + \" \" + \"yt-header__whats-new_nav\" + \" \" + \"action\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // userOptions collects the personal links for the current user. When the stripe header is on,
    // its items become config.header.personalLinks in the branch below.
    builderContext.append("var userOptions = (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var user = {\"items\": []};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The label, class and caret icon are set only when the stripe header is off, and they use the
    // same login title as menuRight['user'].
    builderContext.append("if (!");
    builderContext.append(Boolean.toString(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showRingHeader));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("user['label'] = \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginTitle()));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("user['className'] = \"yt-header__user-toggle\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("user['typeAfter'] = \"caret-down\";");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (!");
    // Registered users get a Profile link. Guests instead get a Sign Up link, but only when
    // UserImpl.canBeCreated() allows new accounts; otherwise a guest's list holds only the login
    // item added next.
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(this.loggedUser, "User")).isGuest(this.loggedUser)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("user['items'].push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Profile")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProfileUrl()));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else if (");
    builderContext.append(Boolean.toString(UserImpl.canBeCreated()));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("user['items'].push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSignUpTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRegisterFormUrl()));
    builderContext.append("\", \"className\": \"yt-header__signin-link\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Every user gets this last item. getLoginLogoutTitle gives Log In for guests and Log Out for
    // others; the item has url "#" and the class yt-header__login-link.
    builderContext.append("user['items'].push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginLogoutTitle()));
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__login-link\"});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return user;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}());");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // With the stripe header, the user name and personal links go into config.header. Without it,
    // menuRight.user holds its own two-entry list: null for guests or a Profile link for
    // registered users, then the login or logout item.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showRingHeader));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("config['header'] = {\"user\": {\"name\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginTitle()));
    builderContext.append("\"}, \"personalLinks\": userOptions['items']};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuRight['user'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginTitle()));
    builderContext.append("\", \"items\": [");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(this.loggedUser, "User")).isGuest(this.loggedUser)));
    builderContext.append(" ?null :{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Profile")));
    builderContext.append("\", \"url\": \"");
    // This is the same User template URL that getProfileUrl returns for registered users.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("User", "userLogin")));
    builderContext.append("\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLoginLogoutTitle()));
    builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__login-link\"}], \"className\": \"yt-header__user-toggle\", \"typeAfter\": \"caret-down\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // adminView selects one of two whole configurations. The admin one has the admin entries on
    // the left and the More settings dropdown; the other has the create button, reports, plugin
    // menu and an admin cog.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((Boolean) ((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("adminView"))));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//ADMINISTRATION");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Each admin entry is pushed only when the current user holds the matching read permission, so
    // adminMenu can end up empty. An entry whose page is the current root component gets the class
    // "ring-menu__item_active".
    builderContext.append("menuLeft['adminMenu'] = (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var adminMenu = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminMenu.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProjectsTitle()));
    builderContext.append("\", \"url\": ");
    // The Projects entry gets a null url while the user is already on the projects list or an
    // edit-project page. It is marked active only on the list page itself.
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Projects_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditProject_RootHtmlTemplateComponent));
    builderContext.append(" ?null :\"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Projects", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Projects_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminMenu.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getUsersTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Users", "groupName")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Users_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminMenu.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getGroupsTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Groups", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Groups_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminMenu.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRolesTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Roles", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Roles_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("return adminMenu;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}());");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // databaseOperation is called while building the More list below. Hosted installations get the
    // Database Export page; all others get the Database Backup page.
    builderContext.append("var databaseOperation = function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(ConfigurationUtil.isYoutrackHosted()));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDbExportTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("DatabaseExport", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseExport_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getBackupTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("DatabaseBackup", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseBackup_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("};");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // The More settings dropdown exists only for ADMIN_APP holders. Its items come in a fixed
    // order: global settings, link types, the database operation, text index, statistics and the
    // JiraIntegration page.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuLeft['more'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMoreTitle()));
    builderContext.append("\", \"typeAfter\": \"caret-down\", \"items\": [{\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSettingsTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Settings", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Settings_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getLinksTypesTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("IssueLinkTypes", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof IssueLinkTypes_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"}, databaseOperation(), {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTextIndexTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("TextIndex", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof TextIndex_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getStatisticsTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Statistics", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof Statistics_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"}, {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getJiraIntegrationTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
    builderContext.append("\", \"className\": ");
    builderContext.append(Boolean.toString(builderContext.getNonLayoutRootTemplateComponent() instanceof JiraIntegration_RootHtmlTemplateComponent));
    builderContext.append(" ?\"ring-menu__item_active\" :\"\"}]};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    // The Auth Modules entry is added at the end only when RingSettingsImpl.isIntegrationEnabled()
    // is true. Its URL is the root URI followed by "authmodules".
    builderContext.append(Boolean.toString(RingSettingsImpl.isIntegrationEnabled()));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuLeft['more']['items'].push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAuthModulesTitle()));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI() + "authmodules"));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var o;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The plugin admin items below are pushed into menuLeft.more.items. When the user lacks
    // ADMIN_APP no More dropdown exists yet, so an empty holder with an items array is created
    // first.
    builderContext.append("if (!menuLeft['more']) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuLeft['more'] = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("menuLeft['more']['items'] = [];");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    // getAdminMenuItems returns comma-separated "name:url" entries, with ":ring-menu__item_active"
    // on the current page's entry, and the script splits them back by position. For example,
    // "Plug:/p,Other:/o:ring-menu__item_active" yields two items, where the first has an undefined
    // className and the second is marked active.
    builderContext.append("jQuery.each(\"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getAdminMenuItems(builderContext)));
    builderContext.append("\".split(','), function (i, item) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("o = item.split(':');");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("menuLeft['more']['items'].push({\"label\": o[0], \"url\": o[1], \"className\": o[2]});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // In admin view the controller gets only the login and shortcuts callbacks. The non-admin
    // branch adds new-issue, link, watch-folder refresh and new-features callbacks.
    builderContext.append("config['methods'] = {goToLoginScreen: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToLoginScreen")));
    builderContext.append("\", {__param__location: window.location}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, showShorcuts: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showShortcutsDialog")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}};");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("//NON-ADMINISTRATION");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // newIssueClick ends any open issue edit before asking the server to run newIssueLinkClick.
    // That method invokes onNewIssueClick with no link prototype.
    builderContext.append("config['methods'] = {newIssueClick: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("commonController.finishIssueEdit();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueLinkClick")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, linkIssue: function (linkPrototype, inward) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("commonController.finishIssueEdit();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The link request is deferred with a zero timeout, so it goes out after finishIssueEdit and
    // the current click handling have returned. It carries the focused issue id, link prototype
    // and direction that the methodCall_newIssueAsLinkClick handler reads.
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueAsLinkClick")));
    builderContext.append("\", {__param__selectedIssue: commonController.getFocusedIssueId(), __param__linkPrototype: linkPrototype, __param__inward: inward}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 0);");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, refreshUserWatchFolderCombo: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshWatchFolderCombo")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, goToLoginScreen: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_goToLoginScreen")));
    builderContext.append("\", {__param__location: window.location}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, showShorcuts: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showShortcutsDialog")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, showNewFeatures: function (showAll) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showNewFeaturesDialog")));
    builderContext.append("\", {__param__null: showAll}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}};");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    // In the non-admin view, admin access collapses into one cog. Each permitted page adds an
    // item, the cog links to the first item's url, and a dropdown list is attached only with two
    // or more items. With only READ_PROJECT the cog opens Projects directly; with READ_PROJECT and
    // READ_USER it gets a two-item list.
    builderContext.append("var adminItems = [];");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminItems.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Projects")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Projects", "")));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminItems.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Users", "groupName")));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminItems.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Groups")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Groups", "")));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (");
    // ADMIN_APP holders get a single More entry that points at the Settings page, not the separate
    // admin pages listed in the admin view.
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("adminItems.push({\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.More")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Settings", "")));
    builderContext.append("\"});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (adminItems.length > 0) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuRight['adminDropdown'] = {\"type\": \"cog\", \"url\": adminItems[0].url, \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Administration")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("if (adminItems.length > 1) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuRight['adminDropdown']['items'] = adminItems;");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // The issues toggle tooltip includes the current presentation of the key stroke bound to
    // "MyWatchFolder", looked up through the keyContainer bean.
    builderContext.append("menuLeft['issues']['toggle'] = {\"className\": \"yt-header__issues-toggler\", \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueToggleTooltip()));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    // getMenuItems produces JSON array text. It is escaped into a script string here and parsed
    // back in the browser, so each plugin entry arrives as an object with label and url.
    builderContext.append("menuLeft['pluged'] = jQuery.parseJSON(\"");
    builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMenuItems()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("menuLeft['reports'] = {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Reports")));
    builderContext.append("\", \"url\": \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI() + "reports"));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.appendNewLine();
    builderContext.appendIndent();

    // The create button needs three things: hideNewIssue false, CREATE_ISSUE for the cached user,
    // and a page root other than the new-issue page. Each is evaluated on the server, and the
    // results are written as literals joined with &&.
    builderContext.append("if (!");
    builderContext.append(Boolean.toString(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hideNewIssue"))));
    builderContext.append(" && ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).loggedUser, "User")).hasPermission(Permission.CREATE_ISSUE, ((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).loggedUser)));
    builderContext.append(" && ");
    builderContext.append(Boolean.toString(!(builderContext.getNonLayoutRootTemplateComponent() instanceof NewIssue_RootHtmlTemplateComponent)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("menuLeft['create'] = (function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // When showLinkIssueDropdown is false, the result is a plain create button linking to
    // "#newissue=yes". When it is true, the result is the same button with a toggler whose
    // dropdown HTML is rendered just below.
    builderContext.append("if (");
    builderContext.append(Boolean.toString(!(this.showLinkIssueDropdown)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return {\"label\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
    builderContext.append("\", \"url\": \"#newissue=yes\", \"className\": \"yt-header__create-btn\", \"title\": \"");
    builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
    builderContext.append("\"};");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("return {\"toggle\": {\"items\": {\"html\": \"");
    {
      // saveBuffer diverts output so the dropdown HTML can be captured. restoreBuffer with
      // ESCAPE_STRING_LITERAL later writes the captured text, escaped as a string literal, into
      // the "html" value. This Java block always runs, so the HTML is produced even when the
      // emitted branch is the plain button.
      builderContext.saveBuffer();
      builderContext.append("<div class=\"ring-dropdown__item yt-dropdown__title\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("NewIssueMenuItem.will_be_linked_to_selected_as", builderContext);
      builderContext.append("</div>");
      // For each link prototype except the duplicate type, one outward DropdownLink child is
      // rendered. A prototype whose "directed" property is true gets a second child with
      // inward=true, so an undirected type gives one dropdown entry and a directed type gives two.
      for (Entity linkPrototype : ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getLinkPrototypesExceptDuplicate()) {
        builderContext.appendIndent();

        {
          // The child is looked up by the shared name "DropdownLink". A child kept from the
          // previous tree gets the new linkPrototype and inward values; otherwise a new one is
          // created under the current component.
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("linkPrototype", linkPrototype);
          childTemplateParameters.put("inward", false);
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;

          if (currentTemplateComponent != null) {
            String childTemplateName = "DropdownLink";

            // if we have old child then update it's data from args bundle
            // else creating new one
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new DropdownLink_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          // The child is given its reference name and registered under its template name before it
          // is built into the captured buffer.
          childTemplateComponent.setRefName("DropdownLink");
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }

        if ((Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)) {
          {
            // Same steps as the outward entry above, differing only in inward=true. Both children
            // share the name "DropdownLink".
            Map<String, Object> childTemplateParameters = new StringHashMap();
            childTemplateParameters.put("linkPrototype", linkPrototype);
            childTemplateParameters.put("inward", true);
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;

            if (currentTemplateComponent != null) {
              String childTemplateName = "DropdownLink";

              // if we have old child then update it's data from args bundle
              // else creating new one
              childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (childTemplateComponent == null) {
                childTemplateComponent = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
              } else {
                childTemplateComponent.setTemplateParameters(childTemplateParameters);
              }
            } else {
              childTemplateComponent = new DropdownLink_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            childTemplateComponent.setRefName("DropdownLink");
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
            if (currentTemplateComponent1 != null) {
              currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
            }
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          }

        }
        builderContext.appendNewLine();
      }
      // Ends the capture. Everything written since saveBuffer now becomes the escaped contents of
      // the "html" string, and the title and label follow it.
      builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
      builderContext.append("\"}, \"title\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getCreateIssueToggleTooltip()));
      builderContext.append("\", \"className\": \"yt-header__create-issue-toggler\"}, \"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
      builderContext.append("\", \"url\": \"#newissue=yes\", \"className\": \"yt-header__create-btn\" + \" \" + \"yt-header__create-btn_has-toggler\", \"title\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.permission.create_issue")));
      builderContext.append("\"};");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}());");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.appendIndent();

      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.appendIndent();

      // Optional help items use parenthesized ternaries, so a disabled entry becomes null in the
      // array. Shortcuts needs a non-admin view, the maintenance calendar needs a hosted
      // installation, and What's New needs a non-admin view plus a non-empty result from
      // getFeatures for the current user.
      builderContext.append("menuRight['help'] = {\"type\": \"help\", \"items\": [(");
      builderContext.append(Boolean.toString(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("adminView"))));
      builderContext.append(" ?{\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Shortcuts")));
      builderContext.append("\", \"url\": \"javascript:void(0)\", \"className\": \"yt-header__help-shortcuts\"} :null), {\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Wiki_help")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("WikiHelpWrapper", "")));
      builderContext.append("\"}, {\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.FAQ")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(YouTrackInit.FAQ_URL));
      builderContext.append("\"}, {\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Online_help")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral(YouTrackInit.helpBaseUrl));
      builderContext.append("\"}, {\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Online_demos")));
      builderContext.append("\", \"url\": \"");
      builderContext.append(JsStringUtil.stringLiteral("http://tv.jetbrains.com/channel/youtrack"));
      builderContext.append("\"}, (");
      builderContext.append(Boolean.toString(ConfigurationUtil.isYoutrackHosted()));
      builderContext.append(" ?{\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Events_Maintenance_Calendar")));
      builderContext.append("\", \"url\": \"http://confluence.jetbrains.net/pages/viewpage.action?pageId=46046683\"} :null), (");
      // The right-hand whatsNew entry tests unseenFeatures, but this help item asks the
      // featureList bean again through getFeatures with null, false and null as the other
      // arguments.
      builderContext.append(Boolean.toString(!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("adminView")) && Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getFeatures(CurrentUserResidence.getResident(), null, false, null)).isNotEmpty()));
      builderContext.append(" ?{\"label\": \"");
      builderContext.append(JsStringUtil.stringLiteral(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Whats_New")));
      builderContext.append("\", \"url\": \"#\", \"className\": \"yt-header__whats-new\"} :null)]};");
      builderContext.appendNewLine();
      builderContext.appendIndent();

      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.appendIndent();

      // The finished menus are attached to config and handed to RingController only after every
      // branch above has filled menuLeft and menuRight.
      builderContext.append("config['menu']['left'] = menuLeft;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("config['menu']['right'] = menuRight;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("new charisma.smartui.RingController(config);");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // Closes the outer function, calls it at once, and ends the script element.
      builderContext.append("}());");
      builderContext.appendNewLine();
      builderContext.append("</script>");
      builderContext.appendNewLine();

      {
        // The watch-folders child "uwf" receives the current folder. refreshWatchFolderCombo later
        // finds it under this same name.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("folder", this.folder);
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          String childTemplateName = "uwf";

          // if we have old child then update it's data from args bundle
          // else creating new one
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("uwf");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }

      {
        // The new-features popup "nfd" receives a fresh refreshNewFeaturesItem callback as
        // featuresSeen. showNewFeaturesDialog finds it under the name "nfd".
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("featuresSeen", ((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshNewFeaturesItem());
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          String childTemplateName = "nfd";

          // if we have old child then update it's data from args bundle
          // else creating new one
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("nfd");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }

      {
        // The shortcuts dialog child "hlp" takes no parameters. showShortcutsDialog looks it up
        // under this name.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;

        if (currentTemplateComponent != null) {
          String childTemplateName = "hlp";

          // if we have old child then update it's data from args bundle
          // else creating new one
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ShortcutsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ShortcutsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("hlp");
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        AbstractWrapper wrapper = new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }

      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Script written from here up to endContentBlock is collected under the
      // "__JAVASCRIPT_CONTENT__" content block.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");

      builderContext.appendIndent();
      // Registers the exception toggler only when commonController is truthy. The toggler calls
      // toggleExceptionExpand on the server through methodCall_toggleExceptionExpand.
      builderContext.append("commonController && commonController.setExceptionStateToggler(function () {");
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
      builderContext.appendIndent();
      builderContext.append("if (commonController) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Installs showExistingDraft on commonController, so a client call with a draft id reaches
      // existingDraftClick through methodCall_existingDraftClick.
      builderContext.append("commonController.showExistingDraft = function (id) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_existingDraftClick")));
      builderContext.append("\", {__param__id: id});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.appendIndent();

      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.appendNewLine();
      builderContext.endContentBlock();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same child components as renderTemplate without writing output. They are created in
   * the same order with the same names and parameters: DropdownLink children per link prototype,
   * then uwf, nfd and hlp. The two lists are kept in step, so a child added to one also belongs in
   * the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    for (Entity linkPrototype : ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getLinkPrototypesExceptDuplicate()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("linkPrototype", linkPrototype);
        childTemplateParameters.put("inward", false);
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "DropdownLink";

          // if we have old child then update it's data from args bundle
          // else creating new one
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // The parent is known to be non-null in this branch, so the child is registered
          // directly. Unlike in renderTemplate, no setRefName call happens in this pass.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the map-only constructor creates a child that has no parent
          // or controller.
          childTemplateComponent = new DropdownLink_HtmlTemplateComponent(childTemplateParameters);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      // As in renderTemplate, only prototypes whose "directed" property is true get a second,
      // inward child.
      if ((Boolean) PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)) {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("linkPrototype", linkPrototype);
          childTemplateParameters.put("inward", true);
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "DropdownLink";

            // if we have old child then update it's data from args bundle
            // else creating new one
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new DropdownLink_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            }
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new DropdownLink_HtmlTemplateComponent(childTemplateParameters);
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("folder", this.folder);
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "uwf";

        // if we have old child then update it's data from args bundle
        // else creating new one
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent(childTemplateParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // Same callback as in renderTemplate. Each call creates a new closure bound to this header.
      childTemplateParameters.put("featuresSeen", ((HeaderNew_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshNewFeaturesItem());
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "nfd";

        // if we have old child then update it's data from args bundle
        // else creating new one
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new jetbrains.charisma.smartui.update.NewFeaturesPopup_HtmlTemplateComponent(childTemplateParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "hlp";

        // if we have old child then update it's data from args bundle
        // else creating new one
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
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  public String getScriptletBookmark() {
    return ScriptletBookmark.getContent();
  }

  /**
   * The location sent by the script's goToLoginScreen callback is passed straight to the
   * authentication manager's logout.
   */
  private void goToLoginScreen(final String location) {
    ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).logout(location);
  }

  //  fire event
  private void newIssueClickInvoke(final Entity value, final Entity selectedIssue, final boolean inward) {
    // The onNewIssueClick callback is optional; without it the click has no effect. Its arguments
    // are the link prototype, the selected issue and the direction, in that order.
    if ((_FunctionTypes._void_P3_E0) getTemplateParameters().get("onNewIssueClick") != null) {
      ((_FunctionTypes._void_P3_E0) getTemplateParameters().get("onNewIssueClick")).invoke(value, selectedIssue, inward);
    }
  }

  /**
   * Passes the draft id to the optional onExistingDraftClick parameter and does nothing when that
   * parameter is absent.
   */
  public void existingDraftClick(final String id) {
    if ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onExistingDraftClick") != null) {
      ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onExistingDraftClick")).invoke(id);
    }
  }

  public void newIssueLinkClick() {
    // A plain new issue passes no link prototype, no selected issue and inward=false.
    newIssueClickInvoke(null, null, false);
  }

  private void newIssueAsLinkClick(Entity selectedIssue, Entity linkPrototype, boolean inward) {
    // Reorders the arguments to match newIssueClickInvoke, which takes the link prototype first
    // and the selected issue second.
    newIssueClickInvoke(linkPrototype, selectedIssue, inward);
  }

  /**
   * Flips the current user's exception view preference. It then reads exceptionsCollapsed back to
   * choose the message, so the text describes the state after the toggle.
   */
  public void toggleExceptionExpand() {
    Entity userProfile = AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile");

    ((UserProfileImpl) DnqUtils.getPersistentClassInstance(userProfile, "UserProfile")).toggleExceptionView(userProfile);

    // The holder is final, so the anonymous builder below can read the message chosen after the
    // holder is declared.
    final Wrappers._T<String> msg = new Wrappers._T<String>();
    if ((Boolean) PrimitiveAssociationSemantics.get(userProfile, "exceptionsCollapsed", Boolean.class, null)) {
      msg.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Exception_stack_traces_are_collapsed_by_default");
    } else {
      msg.value = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Exception_stack_traces_are_expanded_by_default");
    }

    // The popup script goes back as an eval response. The message is escaped into the string
    // literal, and 2000 is passed as the popup's second argument.
    addCommandResponse(
      ResponseFactory.getJsResponseFactory().getEvalResponse(
        ContentBuilder.toString(
          new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
                builderContext.append(JsStringUtil.stringLiteral(msg.value));
                builderContext.append("\", 2000);");
                builderContext.appendNewLine();
              }
              builderContext.appendNewLine();
            }
          }, false, this)));


  }

  /**
   * Returns a callback instead of acting at once. It is handed to the nfd child as featuresSeen;
   * when invoked, it queues a script on this header that calls
   * ringController.removeWhatsNewToggle().
   */
  private _FunctionTypes._void_P0_E0 refreshNewFeaturesItem() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        HeaderNew_HtmlTemplateComponent.this.addCommandResponse(
          ResponseFactory.getJsResponseFactory().getEvalResponse(
            ContentBuilder.toString(
              new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  {
                    builderContext.appendIndent();
                    builderContext.appendIndent();
                    builderContext.append("ringController.removeWhatsNewToggle();");
                    builderContext.appendNewLine();
                  }
                  builderContext.appendNewLine();
                }
              }, false, HeaderNew_HtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * True only when the current user holds both CREATE_ISSUE and LINK_ISSUE, and either
   * newIssueCreated is set or the filterData parameter reports results. A missing filterData
   * counts as no results, so a permitted user with no new issue and an empty search gets false.
   */
  private boolean canLink() {
    Entity user = CurrentUserResidence.getResident();
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_ISSUE, user) &&
      ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.LINK_ISSUE, user) &&
      (newIssueCreated || checkFilterDataHasResults((FilterData) getTemplateParameters().get("filterData")));
  }

  private void refreshWatchFolderCombo() {
    // The "uwf" lookup can return null before the child tree exists, and refreshUserWatchFolders
    // ignores null.
    refreshUserWatchFolders(((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("uwf")));
  }

  private void showShortcutsDialog() {
    ((ShortcutsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("hlp")).showDlg();
  }

  /**
   * Shows the popup of the "nfd" child; showNewFeaturesPopup skips the call when the lookup
   * returns null.
   */
  private void showNewFeaturesDialog() {
    showNewFeaturesPopup(((NewFeaturesPopup_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("nfd")));
  }

  private String getIssueToggleTooltip() {
    // The tooltip fills its {shortcut} slot with the presentation of the key stroke for
    // "MyWatchFolder".
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssuesItemAndUserWatchFolders.My_pinned_saved_searches_and_tags_{shortcut}", ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("MyWatchFolder").getPresentation());
  }

  private String getCreateIssueToggleTooltip() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NewIssueMenuItem.Create_new_issue_as_link");
  }

  /**
   * Guests see the localized Guest label. Others see their visible name cut to 50 characters plus
   * "...". For example, a 60-character name becomes 53 characters, while a name of exactly 50 is
   * kept whole.
   */
  private String getLoginTitle() {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(this.loggedUser, "User")).isGuest(this.loggedUser)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Guest");
    }
    String name = ((UserImpl) DnqUtils.getPersistentClassInstance(this.loggedUser, "User")).getVisibleName(this.loggedUser);
    return name.length() > 50 ? StringUtils.substring(name, 0, 50) + "..." : name;
  }

  private String getLoginLogoutTitle() {
    // Guests are offered Log In; everyone else is offered Log Out.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(this.loggedUser, "User")).isGuest(this.loggedUser)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogIn");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.LogOut");
  }

  private String getSignUpTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.SignUp");
  }

  private String getSwitcherTitle() {
    // The flag comes from the cached user's profile. When it is true, the "Switch_To_New_UI2" key
    // is used instead of "Switch_To_New_UI".
    if ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(this.loggedUser, "profile"), "newUIswitcherSeen", Boolean.class, null)) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Switch_To_New_UI2");
    }
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Header.Switch_To_New_UI");
  }

  private String getRegisterFormUrl() {
    // Returns "#" when UserImpl.canBeCreated() is false; otherwise returns the authentication
    // manager's registration URL.
    return UserImpl.canBeCreated() ? ((IAuthenticationManager) ServiceLocator.getBean("authenticationManager")).getRegistrationUrl() : "#";
  }

  private String getProfileUrl() {
    // Guests get "#" instead of the User template URL.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(this.loggedUser, "User")).isGuest(this.loggedUser) ? "#" : UrlUtil.getHtmlTemplateUri("User", "userLogin");
  }

  private String getMenuItems() {
    // Builds JSON array text from the visible items of the mainMenu bean. Each item's url is
    // computed from the current folder and the "query" template parameter, so plugin links keep
    // the current search.
    StringBuilder builder = new StringBuilder("[");
    for (CharismaMenuItem item : Sequence.fromIterable(((CharismaMenu) ServiceLocator.getBean("mainMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {

      public boolean accept(CharismaMenuItem it) {
        return it.isVisible();
      }
    })) {
      builder.append("{\"label\":\"");
      builder.append(item.getName());
      builder.append("\", \"url\":\"");
      builder.append(item.getUrl(this.folder, (String) getTemplateParameters().get("query")));
      builder.append("\"},");
    }
    String result = builder.toString();
    int length = result.length();
    // Removes the trailing comma after the last item, then closes the array. When no item is
    // visible, the result is an empty array.
    if (length > 1) {
      result = result.substring(0, length - 1);
    }

    return result + "]";
  }

  private String getAdminMenuItems(TBuilderContext builderContext) {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    // Produces comma-separated "name:url" entries for the visible items of the adminMenu bean. The
    // entry for the current page gets ":ring-menu__item_active" appended.
    for (CharismaMenuItem item : Sequence.fromIterable(((CharismaMenu) ServiceLocator.getBean("adminMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {

      public boolean accept(CharismaMenuItem it) {
        return it.isVisible();
      }
    })) {
      // The first flag puts commas only between entries. Two items give "A:/a,B:/b"; no items give
      // an empty string.
      if (!first)
        builder.append(",");
      first = false;
      builder.append(item.getName());
      builder.append(":");
      builder.append(item.getUrl());
      // Active matching compares class simple names. An item whose template name is "Settings"
      // matches only when the page root is Settings_RootHtmlTemplateComponent.
      if (((Object) builderContext.getNonLayoutRootTemplateComponent()).getClass().getSimpleName().equals(item.getTemplateName() + "_RootHtmlTemplateComponent"))
        builder.append(":").append("ring-menu__item_active");
    }

    return builder.toString();
  }

  /**
   * Each title getter below looks up one message key through the localizer bean on every call.
   */
  private String getProjectsTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Projects");
  }

  private String getUsersTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users");
  }

  private String getGroupsTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Groups");
  }

  private String getRolesTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Roles");
  }

  private String getLinksTypesTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Issue_Link_Types");
  }

  private String getSettingsTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Global");
  }

  private String getBackupTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Database_Backup");
  }

  private String getDbExportTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Database_Export");
  }

  private String getTextIndexTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Text_Index");
  }

  private String getStatisticsTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Statistics");
  }

  private String getJiraIntegrationTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.JIRA_Integration");
  }

  private String getAuthModulesTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.Auth_Modules");
  }

  private String getMoreTitle() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("HeaderNew.More_settings");
  }

  /**
   * Null-tolerant static accessors. Reading from a null instance returns false; writing to one
   * stores nothing and returns false. Otherwise the setter returns the value it stored.
   */
  public static boolean get$NewIssueCreated(HeaderNew_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.newIssueCreated;
    }
    return false;
  }

  public static boolean set$NewIssueCreated(HeaderNew_HtmlTemplateComponent instance, final boolean value) {
    if (instance != null) {
      instance.newIssueCreated = value;
      return value;
    }
    return false;
  }

  /**
   * A null filterData counts as having no results.
   */
  private static boolean checkFilterDataHasResults(FilterData filterData) {
    if (null != filterData) {
      return filterData.hasResults();
    }
    return false;
  }

  /**
   * A null argument means the "uwf" child was not found. Otherwise a refresh of that child is
   * queued as a command response on the child itself.
   */
  private static void refreshUserWatchFolders(UserWatchFolders_HtmlTemplateComponent userWatchFolders) {
    if (null != userWatchFolders) {
      Widget.addCommandResponseSafe(userWatchFolders, HtmlTemplate.refresh(userWatchFolders));
    }
  }

  /**
   * Shows the popup only when the "nfd" child was found.
   */
  private static void showNewFeaturesPopup(NewFeaturesPopup_HtmlTemplateComponent newFeaturesPopup) {
    if (null != newFeaturesPopup) {
      newFeaturesPopup.show();
    }
  }
}
