/*
 * Renders the administration side menu as nested HTML lists, with links to the admin pages and
 * live counters, and re-renders itself when its ticker widget fires. On entering the component,
 * onEnter records the current user's activity and may show an evaluation-expiry notice.
 * renderTemplate then writes a first list whose items each depend on one permission of the current
 * user, and a second list, shown only with ADMIN_APP, holding maintenance pages and the visible
 * plugin menu items. An item gets the "active" class when the page being rendered (the non-layout
 * root template component) belongs to that item. The static getTemplateComponent factory reuses
 * the component kept from the previous render under the same template name, so the registered
 * event handlers and refresh element id carry over between renders.
 */
package jetbrains.charisma.smartadmin.admin2;

import com.jetbrains.teamsys.database.BerkeleyDbEntityStore;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.textindex.TextIndexManager;

import java.util.Map;

import jetbrains.charisma.installation.Settings_RootHtmlTemplateComponent;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.maintenance.DatabaseBackup_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.IssueLinkTypes_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.JiraIntegration_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.Statistics_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.TextIndex_RootHtmlTemplateComponent;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.plugins.CharismaMenu;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.charisma.smartadmin.group2.CreateGroup_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.group2.EditGroup_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.group2.Groups_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.CreateProject_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.EditProject_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.project2.Projects_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.role2.EditRole_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.role2.Roles_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.user2.EditUser_RootHtmlTemplateComponent;
import jetbrains.charisma.smartadmin.user2.Users_RootHtmlTemplateComponent;
import jetbrains.charisma.smartui.entityBrowser.EntityBrowser_RootHtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component with no bindings of its own: rendering reads the current user, the entity
 * store and service-locator beans directly each time, so the menu always reflects current
 * permissions and counts.
 */
public class AdminMenu_HtmlTemplateComponent extends TemplateComponent {
  /**
   * A component built with a parent but no action controller; the other constructors differ only
   * in which of controller, parent, name and parameters they pass on, with null for the missing
   * ones.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AdminMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when the menu is driven by an action controller directly rather than nested inside
   * another template component.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AdminMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone constructors fix the template name to "AdminMenu", the name renderTemplate does not
   * depend on but getTemplateComponent uses for its no-parent case.
   */
  public AdminMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminMenu", templateParameters);
  }

  public AdminMenu_HtmlTemplateComponent() {
    super(null, null, "AdminMenu");
  }

  /**
   * Registers exactly one handler; without it the ticker widget's events would reach no code and
   * the counters would only change on a full page load.
   */
  protected void initEventHandlers() {
    // The event name comes from the widget labelled adminMenuTicker, so that widget must exist in
    // this component when handlers are initialised, or getWidget has nothing to resolve.
    addEventHandler(new TemplateEventHandler(getWidget("adminMenuTicker").getEventName("tick"), 
      new _FunctionTypes._void_P0_E0() {public void invoke(){
        // Queues a refresh of this whole component as the response, which reruns renderTemplate
        // and so recomputes the backup, text index and import indicators along with all counters.
        Widget.addCommandResponseSafe(AdminMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(AdminMenu_HtmlTemplateComponent.this));
      }}
    ));
  }

  /**
   * Event handling for this component runs through an InheritTransactionExecutor rather than any
   * default the base class might create.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  /**
   * Runs on entering the component: first stamps the current user's last activity, then checks the
   * application-wide evaluation flag.
   */
  protected void onEnter() {
    ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).updateLastActivity(CurrentUserResidence.getResident());

    // The single application metadata entity holds the evaluation settings; it is read once here
    // and passed to both the mode check and the start-time lookup.
    Entity amd = ApplicationMetaDataImpl.getInstance();
    // The notice is added only in evaluation mode; otherwise onEnter has no visible effect beyond
    // the activity update.
    if (((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData")).isEvaluationMode(amd)) {
      // The expiry shown is the stored evaluationStarted value (a Long of epoch milliseconds) plus
      // a 30-day Period, converted to the JVM default time zone and printed with Joda's full
      // date-time format; a start at 09:00 on some day prints 09:00 thirty days later in that
      // zone.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInlineSystemMessage(this, "     Please note that evaluation of this YouTrack instance will expire at " + DateTimeOperations.print(DateTimeOperations.convert(DateTimeOperations.plus((Long) PrimitiveAssociationSemantics.get(amd, "evaluationStarted", null), Period.days(30)), DateTimeZone.getDefault()), DateTimeFormat.fullDateTime(), null) + "."));
    }
  }

  /**
   * Writes the whole menu into builderContext in document order; every increaseIndent below is
   * matched by a decreaseIndent before the matching closing tag, so closing tags line up with
   * their openers.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" template parameter when given, else the full labelled input name
    // of "adminMenu"; the same fallback is repeated when the id attribute is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenu")});
    // Records the id as the element a refresh replaces, so the ticker handler's refresh swaps
    // exactly this outer div.
    setRefreshElementId(id);
    // When the base class renders the component in hidden form, nothing else is written and none
    // of the permission checks or counts below run.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Outer div carries the reference path of "adminMenu" in its cn attribute, the template
    // parameter attributes, the id and the panel/menu CSS classes.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn value is written unescaped, unlike the id two lines below, which goes through checkId
    // and HtmlStringUtil.html.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminMenu"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenu"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-v-menu\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The first list is always opened and closed, even when the user holds none of the five
    // permissions checked below and it ends up empty.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each item in this list is independent: READ_PROJECT, READ_USER, READ_USERGROUP, READ_ROLE
    // and ADMIN_APP are checked separately against the current user, who is resolved afresh for
    // every check.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // Projects is marked active on the project list, project edit and project create pages; any
      // other root page leaves the class string as "jt-v-menu-item " with a trailing space.
      if ((builderContext.getNonLayoutRootTemplateComponent() instanceof Projects_RootHtmlTemplateComponent) || (builderContext.getNonLayoutRootTemplateComponent() instanceof EditProject_RootHtmlTemplateComponent) || (builderContext.getNonLayoutRootTemplateComponent() instanceof CreateProject_RootHtmlTemplateComponent)) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Project list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Link targets are built from template names via UrlUtil and escaped before being placed in
      // the href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Projects", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Projects");
      builderContext.append(" <span class=\"jt-menu-counter\">(");
      // The project counter counts only projects the current user may read, unlike the user,
      // group, role and link type counters, which count every entity of their type.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident()))));
      builderContext.append(")");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Users is active on the user list and the user edit page; there is no create page in its
    // active set.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USER, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if ((builderContext.getNonLayoutRootTemplateComponent() instanceof Users_RootHtmlTemplateComponent) || (builderContext.getNonLayoutRootTemplateComponent() instanceof EditUser_RootHtmlTemplateComponent)) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("User list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // Unlike the other entries, the second argument to getHtmlTemplateUri here is "groupName"
      // rather than an empty string.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Users", "groupName")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Users");
      builderContext.append(" <span class=\"jt-menu-counter\">(");
      // Counts all User entities through a GetAll query tree; the number is escaped as text before
      // being written into the counter span.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "User", new QueryTree.GetAll()))));
      builderContext.append(")");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Groups uses the same pattern as Projects, with list, edit and create pages making the item
    // active and a count of all UserGroup entities.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_USERGROUP, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if ((builderContext.getNonLayoutRootTemplateComponent() instanceof Groups_RootHtmlTemplateComponent) || (builderContext.getNonLayoutRootTemplateComponent() instanceof EditGroup_RootHtmlTemplateComponent) || (builderContext.getNonLayoutRootTemplateComponent() instanceof CreateGroup_RootHtmlTemplateComponent)) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Group list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Groups", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Groups");
      builderContext.append(" <span class=\"jt-menu-counter\">(");
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "UserGroup", new QueryTree.GetAll()))));
      builderContext.append(")");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Roles is active on the list and edit pages and shows the count of all Role entities.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ROLE, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if ((builderContext.getNonLayoutRootTemplateComponent() instanceof Roles_RootHtmlTemplateComponent) || (builderContext.getNonLayoutRootTemplateComponent() instanceof EditRole_RootHtmlTemplateComponent)) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Role list"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Roles", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Roles");
      builderContext.append(" <span class=\"jt-menu-counter\">(");
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Role", new QueryTree.GetAll()))));
      builderContext.append(")");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Issue link types sit in the first list but need ADMIN_APP rather than a read permission, and
    // their link has no title attribute.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // Only the link type page itself makes this item active.
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof IssueLinkTypes_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("IssueLinkTypes", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Label and counter are written on separate indented lines, so the HTML holds whitespace
      // between the label text and the opening parenthesis.
      builderContext.append("Issue Link Types ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-menu-counter\">(");
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll()))));
      builderContext.append(")");
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // Closes the first list at the indentation level opened after its ul tag.
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // The whole second list, including the separator and the plugin items, is written only for
    // users with ADMIN_APP; others see just the first list.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<ul>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // A non-breaking space keeps the separator item from collapsing to zero height in the list.
      builderContext.append("<li class=\"jt-v-menu-separator\">&nbsp;</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Settings_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Settings", "")));
      builderContext.append("\">");
      // Setup, Statistics and Entity Browser put the label inline inside the anchor with no
      // counter.
      builderContext.append("Setup");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseBackup_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("DatabaseBackup", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Database Backup ");
      builderContext.appendNewLine();
      // A positive backup start tick count from the persistentEntityStore bean adds the "(backing
      // up)" label; zero or below adds nothing.
      if (((BerkeleyDbEntityStore) ServiceLocator.getBean("persistentEntityStore")).getBackupStartTicks() > 0) {
        builderContext.appendIndent();
        builderContext.append("<span>(backing up)</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof TextIndex_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("TextIndex", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Text Index");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" ");
      builderContext.appendNewLine();
      // The pending-document counter appears only when the textIndexManager bean reports more than
      // zero pending documents, e.g. 42 renders "(42 to index)".
      if (((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs() > 0) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"jt-menu-counter\">(");
        // pendingDocs() is called again here for the printed number, so it is read twice per
        // render.
        builderContext.append(HtmlStringUtil.html(((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs()));
        builderContext.append(" to index)");
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // Each maintenance item is active only when the root page is exactly its own page type.
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof Statistics_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Statistics", "")));
      builderContext.append("\">");
      builderContext.append("Statistics");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      // Entity Browser belongs to a different package from the other maintenance pages but is
      // gated by the same ADMIN_APP check.
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof EntityBrowser_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EntityBrowser", "")));
      builderContext.append("\">");
      builderContext.append("Entity Browser");
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"jt-v-menu-item ");
      if (builderContext.getNonLayoutRootTemplateComponent() instanceof JiraIntegration_RootHtmlTemplateComponent) {
        builderContext.append("active");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("JIRA Integration ");
      builderContext.appendNewLine();
      // The "(importing)" counter shows while the singleton import processor reports an import in
      // progress; since the ticker refresh reruns this, the label appears and disappears without a
      // page load.
      if (JiraSoapAsyncProcessor.getInstance().isImporting()) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"jt-menu-counter\">(importing)</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      // Plugin entries come from the adminMenu bean; only items whose isVisible() returns true are
      // written, in the order getItems() yields them, after all fixed entries.
      for (CharismaMenuItem adminMenuItem : Sequence.fromIterable(((CharismaMenu) ServiceLocator.getBean("adminMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {
        public boolean accept(CharismaMenuItem it) {
          return it.isVisible();
        }
      })) {
        builderContext.appendIndent();
        builderContext.append("<li class=\"jt-v-menu-item ");
        // derive the simple template name from the root component's toString() to match the menu item
        if (builderContext.getNonLayoutRootTemplateComponent().toString().replaceAll("[^.]*\\.", "").replaceAll("_RootHtmlTemplateComponent@.*", "").equals(adminMenuItem.getTemplateName())) {
          builderContext.append("active");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // URL and title come from the plugin item and are both escaped before output, so markup in
        // them is shown as text.
        builderContext.append(HtmlStringUtil.html(adminMenuItem.getUrl()));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(adminMenuItem.getTitle()));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      // Closes the second list, still inside the ADMIN_APP branch, so a user without that
      // permission never gets an unmatched tag.
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // Unwinds the two indent levels opened for the outer div and the panel content div, in reverse
    // order of opening.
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
   * The template has no bound values to populate, so this hook does nothing.
   */
  protected void doPopulateBindings(final Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the component a parent template should render for templateName: the instance kept from
   * the previous render when one exists, else a new one.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Reusing the old child keeps state held in the instance, such as its registered handlers
      // and refresh id, across re-renders of the parent.
      templateComponent = ((TemplateComponent) builderContext.getOldChildTemplateComponent(templateName));
      if (templateComponent == null) {
        templateComponent = new AdminMenu_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no current component on the builder context, a standalone menu is created under the
      // fixed name "AdminMenu" and the passed templateName is not used.
      templateComponent = new AdminMenu_HtmlTemplateComponent();
    }
    // Parameters are replaced on every call, whether the instance is new or reused, so stale
    // parameters from an earlier render are not kept.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
