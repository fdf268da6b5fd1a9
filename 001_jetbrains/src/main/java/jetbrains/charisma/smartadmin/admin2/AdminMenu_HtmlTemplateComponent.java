/*
 * Builds the administration side menu as a panel whose entries depend on the current user's
 * permissions, and registers a hidden ticker whose events re-render the whole panel.
 * renderTemplate writes the HTML and builds each entry as a child item component.
 * doBuildComponentTree creates the same children, under the same checks and in the same order, but
 * writes no markup. An entry is marked active by testing the type of the page's non-layout root
 * component. When expiration messages exist or an update is reported, and the session has not
 * recorded that they were shown, renderTemplate adds a popup script whose close callback reaches
 * onMessageClose through a registered event handler, which sets that session flag.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.installation.Settings_RootHtmlTemplateComponent;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.maintenance.DatabaseBackup_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.DatabaseExport_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.IssueLinkTypes_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.JiraIntegration_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.Statistics_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.TextIndex_RootHtmlTemplateComponent;
import jetbrains.charisma.maintenance.checkUpdate.UpdateCheckResult;
import jetbrains.charisma.maintenance.checkUpdate.UpdateChecker;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataAux;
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
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Declares no fields of its own. Everything it renders is recomputed on each call from the current
 * user, from beans looked up through ServiceLocator, and from the session, so a refresh always
 * reflects the latest permissions and messages.
 */
public class AdminMenu_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: attached under a parent component with an explicit template name and parameters,
   * and no action controller.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Child form without template parameters. The superclass receives only the parent and the name.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Form driven by an action controller with no parent component, for example when this menu is
   * built at the top of a request.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Fully explicit form. Both the controller and the parent may be supplied together.
   */
  public AdminMenu_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with the default template name "AdminMenu" and the given parameters. No
   * controller and no parent are set.
   */
  public AdminMenu_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminMenu", templateParameters);
  }

  /**
   * Standalone form with the default name "AdminMenu" and no parameters.
   */
  public AdminMenu_HtmlTemplateComponent() {
    super(null, null, "AdminMenu");
  }

  /**
   * The two names used here must match what renderTemplate emits. "adminMenuTicker" is the ref
   * name of the hidden span. "methodCall_onMessageClose" is the event path written into the popup
   * script. Renaming one side without the other leaves the tick or the close callback unhandled.
   */
  protected void initEventHandlers() {
    // On each tick of the hidden ticker span, the component is re-rendered with
    // HtmlTemplate.refresh and the result is added as a command response. So the permission-gated
    // entries, the active flags and the popup condition are all evaluated again on every interval.
    addEventHandler(new TemplateEventHandler(getWidget("adminMenuTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(AdminMenu_HtmlTemplateComponent.this, HtmlTemplate.refresh(AdminMenu_HtmlTemplateComponent.this));
      }
    }));
    // Target of the close callback in the popup script. It runs onMessageClose, which records in
    // the session that the information messages were shown.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onMessageClose")) {
      public void handle() {
        AdminMenu_HtmlTemplateComponent.this.onMessageClose();
      }
    });
  }

  /**
   * Writes markup into builderContext in document order: outer panel div, content div, hidden
   * ticker span, the permission-gated list, the admin-only block after the list, an optional popup
   * script, then the two closing divs. Every increaseIndent is matched by a decreaseIndent further
   * down. Adding an element without keeping that pairing shifts the indentation of everything that
   * follows.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the labeled input name "adminMenu". It is recorded as the refresh element
    // id before the hidden check, so it is set even when the panel is rendered hidden.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenu")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing more is written. No child
    // item components are built or attached in that pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // cn carries this component's ref path for "adminMenu", and the same pattern is repeated for
    // the ticker span below.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminMenu"));
    builderContext.append("\"");
    // Adds the template parameter attributes to the outer element. The ticker span gets the same
    // call, so both elements carry them.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same labeled name that produced the refresh id above. Its result is
    // HTML-escaped before it is placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenu")})));
    builderContext.append("\"");
    // The panel's CSS classes are fixed; no parameter changes them.
    builderContext.append(" class=\"jt-panel admin-menu\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Inner content wrapper. Its closing tag is the first of the two </div> written at the end of
    // the method.
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Hidden ticker element. Its ref path uses "adminMenuTicker", the widget name that
    // initEventHandlers binds the tick handler to.
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("adminMenuTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("adminMenuTicker")})));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval value 5000 is turned into text by the "typeConvertManager" bean and then
    // HTML-escaped, like the other attribute values.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(5000))));
    builderContext.append("\"");
    // The class "hidden" is the only styling on the ticker, and the span has no content between
    // its tags.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The Projects, Users, Groups, Roles and Issue Link Types entries go inside this list. Each
    // has its own check, so a user with none of the five permissions gets an empty <ul>.
    builderContext.append("<ul>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each check fetches the current resident as a persistent "User", casts it to UserImpl, and
    // asks whether it holds the permission, passing the resident again as the second argument. The
    // lookup is repeated for every entry rather than done once per render.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())) {
      // Parameters for the child item: id, localized name, localized title, target href and the
      // active flag. This map is built fresh for each entry.
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Projects");
      // The name is localized with no arguments, while the title on the next line passes
      // builderContext as its single argument.
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Projects", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Project_list", new Object[]{builderContext}));
      // The link points to the "Projects" template with an empty second argument and no query
      // parameters.
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[0]));
      // active is true when the page being built is the project list, the project edit page or the
      // project create page. For example, on an EditProject page this entry gets true while Users,
      // Groups and Roles get false.
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Projects_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditProject_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof CreateProject_RootHtmlTemplateComponent);
      // Reuse or create. When there is a current component, the builder context is asked for a
      // previous child under the name "AdminMenuItem". Every entry in this method looks up that
      // same name, so which earlier instance comes back is decided by the builder context.
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        // A null result means no earlier child is available, and a new item is created with this
        // component as its parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        } else {
          // An existing child is kept and only gets the new parameter map, so its other state
          // carries over into this render.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the item is created detached, with null controller, parent
        // and name. The parent check below then skips attaching it.
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Every list entry gets the same ref name, "AdminMenuItem", so entries are not told apart by
      // ref name.
      childTemplateComponent.setRefName("AdminMenuItem");
      // The child is registered with the current component under its template name before it is
      // built, and only when that component is not null.
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Builds the item and renders it into builderContext at the current indent, inside the list.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Users entry, gated by READ_USER. It follows the same reuse-or-create steps as Projects.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Users");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users_list", new Object[]{builderContext}));
      // active only for the user list and the user edit page. No create-user page type is tested.
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Users_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditUser_RootHtmlTemplateComponent);
      // Unlike the other entries, this link passes "groupName" as the second argument to
      // getHtmlTemplateUri instead of an empty string.
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Groups entry, gated by READ_USERGROUP. Its title is localized with builderContext, like the
    // other list titles.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Groups");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Groups", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Group_list", new Object[]{builderContext}));
      // active on the group list, group edit and group create pages. This is the same three-page
      // set as for projects.
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Groups_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditGroup_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof CreateGroup_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Groups", "", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Roles entry, gated by READ_ROLE.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Roles");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Roles", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Role_list", new Object[]{builderContext}));
      // active on the role list and role edit pages only.
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Roles_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditRole_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Roles", "", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Issue Link Types is the only list entry gated by ADMIN_APP, and it sets no title parameter.
    // Its id, "Issue Link Types", contains spaces, unlike the template name "IssueLinkTypes" used
    // for the link.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Issue Link Types");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Issue_Link_Types", new Object[0]));
      // active only when the page is the IssueLinkTypes root component.
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof IssueLinkTypes_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("IssueLinkTypes", "", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Closes the list. ADMIN_APP is checked again just below, so Issue Link Types and the admin
    // block always appear or vanish together.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    // Admin-only block, written after the closing </ul>. In order it contains a separator, the top
    // extension component, Settings, Database Backup or Database Export, Text Index, Statistics
    // when not hosted, the JIRA import entry and the bottom extension component.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      // Separator div whose only content is an empty indented line. The increase and decrease of
      // the indent around it cancel out.
      builderContext.append("<div");
      builderContext.append(" class=\"admin-menu-separator\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // First AdminMenuExt child, with onTop set to true. The last child in this block passes
      // false. Both are looked up under the same name, "AdminMenuExt".
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("onTop", true);
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuExt";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Extension children use the ref name "AdminMenuExt" rather than the item ref name.
      childTemplateComponent.setRefName("AdminMenuExt");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      // Settings entry. From here on, variables carry numeric suffixes because the earlier names
      // are still in scope inside this block.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("id", "Settings");
      // In this and the remaining admin entries, the name is localized with builderContext as an
      // argument and no title is set.
      childTemplateParameters1.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Settings", new Object[]{builderContext}));
      childTemplateParameters1.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Settings_RootHtmlTemplateComponent);
      childTemplateParameters1.put("href", UrlUtil.getHtmlTemplateUri("Settings", "", new QueryParameter[0]));
      TemplateComponent checkComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (checkComponent1 != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new AdminMenuItem_HtmlTemplateComponent(checkComponent1, childTemplateName, childTemplateParameters1);
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
      } else {
        childTemplateComponent1 = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
      }
      childTemplateComponent1.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent1 != null) {
        parentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
      // When isYoutrackHosted() returns false, the Database Backup entry is built. Otherwise
      // Database Export is built in its place, so exactly one of the two appears.
      if (!(ConfigurationUtil.isYoutrackHosted())) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("id", "Database Backup");
        childTemplateParameters2.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Database_Backup", new Object[]{builderContext}));
        childTemplateParameters2.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseBackup_RootHtmlTemplateComponent);
        childTemplateParameters2.put("href", UrlUtil.getHtmlTemplateUri("DatabaseBackup", "", new QueryParameter[0]));
        TemplateComponent checkComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (checkComponent2 != null) {
          String childTemplateName = "AdminMenuItem";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(checkComponent2, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("AdminMenuItem");
        TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent2 != null) {
          parentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      } else {
        // Database Export entry for the hosted case. It has its own id, localization key, active
        // page type and template, but otherwise takes the same steps as the backup branch.
        Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("id", "Database Export");
        childTemplateParameters2.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Database_Export", new Object[]{builderContext}));
        childTemplateParameters2.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseExport_RootHtmlTemplateComponent);
        childTemplateParameters2.put("href", UrlUtil.getHtmlTemplateUri("DatabaseExport", "", new QueryParameter[0]));
        TemplateComponent checkComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (checkComponent2 != null) {
          String childTemplateName = "AdminMenuItem";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 == null) {
            childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(checkComponent2, childTemplateName, childTemplateParameters2);
          } else {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          }
        } else {
          childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
        }
        childTemplateComponent2.setRefName("AdminMenuItem");
        TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent2 != null) {
          parentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      }
      // Text Index is shown to every user with ADMIN_APP, whatever isYoutrackHosted() returns.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("id", "Text Index");
      childTemplateParameters2.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Text_Index", new Object[]{builderContext}));
      childTemplateParameters2.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof TextIndex_RootHtmlTemplateComponent);
      childTemplateParameters2.put("href", UrlUtil.getHtmlTemplateUri("TextIndex", "", new QueryParameter[0]));
      TemplateComponent checkComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (checkComponent2 != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(checkComponent2, childTemplateName, childTemplateParameters2);
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        }
      } else {
        childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
      }
      childTemplateComponent2.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent2 != null) {
        parentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
      // Statistics is added only when isYoutrackHosted() is false. Nothing takes its place in the
      // other case, so the hosted menu has one fewer admin entry.
      if (!(ConfigurationUtil.isYoutrackHosted())) {
        Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
        childTemplateParameters3.put("id", "Statistics");
        childTemplateParameters3.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Statistics", new Object[]{builderContext}));
        childTemplateParameters3.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Statistics_RootHtmlTemplateComponent);
        childTemplateParameters3.put("href", UrlUtil.getHtmlTemplateUri("Statistics", "", new QueryParameter[0]));
        TemplateComponent checkComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (checkComponent3 != null) {
          String childTemplateName = "AdminMenuItem";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 == null) {
            childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(checkComponent3, childTemplateName, childTemplateParameters3);
          } else {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          }
        } else {
          childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
        }
        childTemplateComponent3.setRefName("AdminMenuItem");
        TemplateComponent parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent3 != null) {
          parentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      }
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      // The id "Import from JIRA", the localization key "AdminMenu.JIRA_Integration" and the
      // template "JiraIntegration" all differ. Each is used as written, so changing one does not
      // change the others.
      childTemplateParameters3.put("id", "Import from JIRA");
      childTemplateParameters3.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.JIRA_Integration", new Object[]{builderContext}));
      childTemplateParameters3.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof JiraIntegration_RootHtmlTemplateComponent);
      childTemplateParameters3.put("href", UrlUtil.getHtmlTemplateUri("JiraIntegration", "", new QueryParameter[0]));
      TemplateComponent checkComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (checkComponent3 != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(checkComponent3, childTemplateName, childTemplateParameters3);
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        }
      } else {
        childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
      }
      childTemplateComponent3.setRefName("AdminMenuItem");
      TemplateComponent parentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent3 != null) {
        parentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
      Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
      // Closing extension component, with onTop set to false. It is the last child of the admin
      // block.
      childTemplateParameters4.put("onTop", false);
      TemplateComponent checkComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (checkComponent4 != null) {
        String childTemplateName = "AdminMenuExt";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new AdminMenuExt_HtmlTemplateComponent(checkComponent4, childTemplateName, childTemplateParameters4);
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        }
      } else {
        childTemplateComponent4 = new AdminMenuExt_HtmlTemplateComponent(null, null, null, childTemplateParameters4);
      }
      childTemplateComponent4.setRefName("AdminMenuExt");
      TemplateComponent parentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent4 != null) {
        parentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    }
    // The popup script is emitted only when both conditions hold. First, there is at least one
    // expiration message or updateAvailable() is true. Second, the session field
    // "informationMessagesWereShown" reads false. The casts assume that the current template
    // component is this menu, which is how the private updateAvailable can be reached. Until
    // onMessageClose sets the field, each ticker refresh checks this again and can emit the script
    // again.
    if ((((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).getExpirationMessages().length > 0 || ((AdminMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).updateAvailable()) && !((Boolean) BaseApplication.getSessionField("informationMessagesWereShown", true))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // The script goes into the "__JAVASCRIPT_CONTENT__" content block instead of the markup. It
      // is closed by the endContentBlock call below.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.showWithCloseListener(\"");
      // The text comes from getInformationMessage, which builds its own message rather than
      // reusing the values checked in the condition above. It is passed through
      // JsStringUtil.stringLiteral before being placed between the double quotes.
      builderContext.append(JsStringUtil.stringLiteral(((AdminMenu_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getInformationMessage()));
      builderContext.append("\", function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The close callback calls the server with this component's "methodCall_onMessageClose"
      // event path and an empty argument object. initEventHandlers maps that path to
      // onMessageClose.
      builderContext.append("Webr.Event.callMethod(\"");
      // The event path is escaped the same way as the message, because it also sits inside a
      // quoted JavaScript string.
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onMessageClose")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      // Must pair with startContentBlock above. Later appends would otherwise still go to the
      // script block instead of the markup.
      builderContext.endContentBlock();
    }
    // Closes the content div opened after the outer panel div.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the outer panel div and returns the indent to where it was before the method started
    // writing.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child component tree without writing markup. Conditions, parameters and order match
   * renderTemplate, so both passes produce the same children. The differences are these: no ref
   * names are set, the child is attached through checkComponent directly, detached children use
   * the parameters-only constructor, and buildComponentTree recurses instead of
   * buildTemplateComponent. Any entry added, removed or reordered in one method needs the same
   * change in the other.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Same READ_PROJECT gate and the same Projects parameters as in renderTemplate, including the
    // three page types for active.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Projects");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Projects", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Project_list", new Object[]{builderContext}));
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[0]));
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Projects_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditProject_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof CreateProject_RootHtmlTemplateComponent);
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Same reuse-or-create logic as in renderTemplate, with the two branches written in the
        // opposite order.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        }
        // Only a child created or found under a current component is attached. A detached child
        // stays unattached.
        checkComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Detached child made with the constructor that takes only the parameters and uses the
        // default template name.
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the item's own tree, so the item builds its children the same way.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Users entry. It keeps the "groupName" argument for the link and the two-page active check,
    // matching renderTemplate.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Users");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Users_list", new Object[]{builderContext}));
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Users_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditUser_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        }
        checkComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Groups entry, gated by READ_USERGROUP, with the list, edit and create pages counting as
    // active.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Groups");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Groups", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Group_list", new Object[]{builderContext}));
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Groups_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditGroup_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof CreateGroup_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Groups", "", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        }
        checkComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Roles entry, gated by READ_ROLE.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ROLE, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Roles");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Roles", new Object[0]));
      childTemplateParameters.put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Role_list", new Object[]{builderContext}));
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Roles_RootHtmlTemplateComponent || builderContext.getNonLayoutRootTemplateComponent() instanceof EditRole_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("Roles", "", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        }
        checkComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Issue Link Types, gated by ADMIN_APP, with no title, as in renderTemplate.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap <Object>();
      childTemplateParameters.put("id", "Issue Link Types");
      childTemplateParameters.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Issue_Link_Types", new Object[0]));
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof IssueLinkTypes_RootHtmlTemplateComponent);
      childTemplateParameters.put("href", UrlUtil.getHtmlTemplateUri("IssueLinkTypes", "", new QueryParameter[0]));
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        }
        checkComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Admin block, with ADMIN_APP checked a second time as in renderTemplate. No separator is
    // created here because that element is plain markup, not a component.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // Top extension component with onTop set to true. The bottom one below uses false.
      childTemplateParameters.put("onTop", true);
      TemplateComponent checkComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (checkComponent != null) {
        String childTemplateName = "AdminMenuExt";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(checkComponent, childTemplateName, childTemplateParameters);
        }
        checkComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AdminMenuExt_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      // Settings entry, localized with builderContext and with no title.
      Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
      childTemplateParameters1.put("id", "Settings");
      childTemplateParameters1.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Settings", new Object[]{builderContext}));
      childTemplateParameters1.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Settings_RootHtmlTemplateComponent);
      childTemplateParameters1.put("href", UrlUtil.getHtmlTemplateUri("Settings", "", new QueryParameter[0]));
      TemplateComponent checkComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (checkComponent1 != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        } else {
          childTemplateComponent1 = new AdminMenuItem_HtmlTemplateComponent(checkComponent1, childTemplateName, childTemplateParameters1);
        }
        checkComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      } else {
        childTemplateComponent1 = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters1);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      // The choice between Database Backup and Database Export must match renderTemplate's branch
      // so that both passes produce the same item.
      if (!(ConfigurationUtil.isYoutrackHosted())) {
        Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("id", "Database Backup");
        childTemplateParameters2.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Database_Backup", new Object[]{builderContext}));
        childTemplateParameters2.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseBackup_RootHtmlTemplateComponent);
        childTemplateParameters2.put("href", UrlUtil.getHtmlTemplateUri("DatabaseBackup", "", new QueryParameter[0]));
        TemplateComponent checkComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (checkComponent2 != null) {
          String childTemplateName = "AdminMenuItem";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(checkComponent2, childTemplateName, childTemplateParameters2);
          }
          checkComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      } else {
        // Database Export branch, taken when isYoutrackHosted() returns true.
        Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
        childTemplateParameters2.put("id", "Database Export");
        childTemplateParameters2.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Database_Export", new Object[]{builderContext}));
        childTemplateParameters2.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof DatabaseExport_RootHtmlTemplateComponent);
        childTemplateParameters2.put("href", UrlUtil.getHtmlTemplateUri("DatabaseExport", "", new QueryParameter[0]));
        TemplateComponent checkComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent2;
        if (checkComponent2 != null) {
          String childTemplateName = "AdminMenuItem";
          childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent2 != null) {
            childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
          } else {
            childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(checkComponent2, childTemplateName, childTemplateParameters2);
          }
          checkComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
        } else {
          childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters2);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      }
      // Text Index is always added inside the admin block.
      Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
      childTemplateParameters2.put("id", "Text Index");
      childTemplateParameters2.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Text_Index", new Object[]{builderContext}));
      childTemplateParameters2.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof TextIndex_RootHtmlTemplateComponent);
      childTemplateParameters2.put("href", UrlUtil.getHtmlTemplateUri("TextIndex", "", new QueryParameter[0]));
      TemplateComponent checkComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (checkComponent2 != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
        } else {
          childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(checkComponent2, childTemplateName, childTemplateParameters2);
        }
        checkComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      } else {
        childTemplateComponent2 = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters2);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
      // Statistics only when isYoutrackHosted() is false, as in renderTemplate.
      if (!(ConfigurationUtil.isYoutrackHosted())) {
        Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
        childTemplateParameters3.put("id", "Statistics");
        childTemplateParameters3.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.Statistics", new Object[]{builderContext}));
        childTemplateParameters3.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof Statistics_RootHtmlTemplateComponent);
        childTemplateParameters3.put("href", UrlUtil.getHtmlTemplateUri("Statistics", "", new QueryParameter[0]));
        TemplateComponent checkComponent3 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent3;
        if (checkComponent3 != null) {
          String childTemplateName = "AdminMenuItem";
          childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent3 != null) {
            childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
          } else {
            childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(checkComponent3, childTemplateName, childTemplateParameters3);
          }
          checkComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
        } else {
          childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters3);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      }
      // JIRA import entry, with the same id, key and template as in renderTemplate.
      Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
      childTemplateParameters3.put("id", "Import from JIRA");
      childTemplateParameters3.put("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AdminMenu.JIRA_Integration", new Object[]{builderContext}));
      childTemplateParameters3.put("active", builderContext.getNonLayoutRootTemplateComponent() instanceof JiraIntegration_RootHtmlTemplateComponent);
      childTemplateParameters3.put("href", UrlUtil.getHtmlTemplateUri("JiraIntegration", "", new QueryParameter[0]));
      TemplateComponent checkComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (checkComponent3 != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
        } else {
          childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(checkComponent3, childTemplateName, childTemplateParameters3);
        }
        checkComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      } else {
        childTemplateComponent3 = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters3);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
      // Bottom extension component with onTop set to false, closing the admin block.
      Map<String, Object> childTemplateParameters4 = new StringHashMap<Object>();
      childTemplateParameters4.put("onTop", false);
      TemplateComponent checkComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (checkComponent4 != null) {
        String childTemplateName = "AdminMenuExt";
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);
        } else {
          childTemplateComponent4 = new AdminMenuExt_HtmlTemplateComponent(checkComponent4, childTemplateName, childTemplateParameters4);
        }
        checkComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      } else {
        childTemplateComponent4 = new AdminMenuExt_HtmlTemplateComponent(childTemplateParameters4);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    }
  }

  /**
   * Builds the popup text: the expiration messages joined by newlines, then the update message if
   * there is one. For example, ["A", "B"] with an update message "U" gives "A\nB\nU". With no
   * expiration messages and an update, the result is "\nU". With neither, it is the empty string.
   */
  public String getInformationMessage() {
    StringBuilder message = new StringBuilder();
    // Expiration messages are read from the "applicationMetaDataAux" bean and appended in array
    // order.
    for (String msg : ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).getExpirationMessages()) {
      // A newline is written only before the second and later messages, so the first has no
      // leading separator.
      if (message.length() > 0)
        message.append("\n");
      message.append(msg);
    }

    // The update part comes from the most recent result of the "updateChecker" bean. A null result
    // adds nothing.
    UpdateCheckResult result = ((UpdateChecker) ServiceLocator.getBean("updateChecker")).getRecentResult();
    // The update message is always preceded by a newline, even when no expiration message came
    // before it.
    if (result != null && result.getUpdateAvailable()) {
      message.append("\n").append(result.getMessage());
    }

    return message.toString();
  }

  /**
   * Sets "informationMessagesWereShown" to true in the session. From then on, renderTemplate's
   * popup condition is false for this session, even if messages or updates remain.
   */
  public void onMessageClose() {
    BaseApplication.setSessionField("informationMessagesWereShown", true, true);
  }

  /**
   * Null-safe check of the most recent update result. It is called only from renderTemplate's
   * popup condition.
   */
  private boolean updateAvailable() {
    UpdateCheckResult recentResult = ((UpdateChecker) ServiceLocator.getBean("updateChecker")).getRecentResult();
    // Returns the result's own flag when there is a result. When getRecentResult returns null, it
    // reports false instead.
    if (recentResult != null) {
      return recentResult.getUpdateAvailable();
    }

    return false;
  }
}
