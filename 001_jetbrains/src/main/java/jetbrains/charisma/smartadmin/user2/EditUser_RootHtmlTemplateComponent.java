/*
 * Renders an admin page for editing one user. The page is a tab panel with a breadcrumb, three
 * tabs whose bodies are the EditUserGroups, EditUserOwnRoles and ViewUserPermissions children, a
 * profile link and a ban or unban control. The tab, login and u parameters come from the action
 * controller when there is one. onEnter then resolves the user by login, sets tab to one of three
 * fixed ids, and throws page-not-found when no user is found. renderTemplate writes the HTML and
 * creates or reuses the four children, doBuildComponentTree builds the same children without
 * output, and the event handlers reach those children by name to refresh the page or load the
 * activated tab.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.settings.RingSettingsImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The six tab fields are read in renderTemplate through a cast of
 * builderContext.getCurrentTemplateComponent() to this class, so while rendering, the current
 * component must be an instance of it. The ids and names are both filled during onEnter, which
 * must therefore run before rendering.
 */
public class EditUser_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The ids are fixed, non-localized strings set in initTemplateProperties. Each id is written as
   * a tab's tabid attribute and compared with the tab parameter. The matching names are localized
   * labels assigned in onEnter and shown as tab titles.
   */
  private String userOwnRolesId;
  private String userOwnRolesName;
  private String userGroupId;
  private String userGroupName;
  private String permissionsViewId;
  private String permissionsViewName;

  /**
   * Creates a child under parentTemplateComponent with no action controller, so
   * initTemplateParameters falls back to the superclass for its parameter map.
   */
  public EditUser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * Creates a component driven by an action controller and with no parent. initTemplateParameters
   * then reads tab, login and u from that controller's action parameters.
   */
  public EditUser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, null, refName, templateParameters);
  }

  /**
   * Takes both a controller and a parent. A non-null controller still makes initTemplateParameters
   * read the action parameters instead of the superclass map.
   */
  public EditUser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Standalone instance named EditUser with no controller or parent. The no-argument constructor
   * below does the same without a parameter map.
   */
  public EditUser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUser", templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent() {
    super(null, null, "EditUser");
  }

  /**
   * Registers two handlers: a click on the ban widget and tab activation on editUserPanel. The ban
   * handler's second function is its condition. It repeats two of the three tests that
   * renderTemplate uses to decide whether the ban link is written at all.
   */
  protected void initEventHandlers() {
    // Flips the banned flag of the user in request parameter 0, the entity the condition checks. The
    // read and the write both act on that same entity.
    addEventHandler(new TemplateEventHandler(this.getWidget("ban").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "User")).setBanned(!((UserImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "User")).isBanned((Entity) HtmlComponentUtil.getParameter(0, Entity.class)), (Entity) HtmlComponentUtil.getParameter(0, Entity.class));
        // Queues a refresh of this whole component. The re-render then shows Unban instead of Ban,
        // or the reverse, and updates the banned message in the toolbar cell.
        Widget.addCommandResponseSafe(EditUser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditUser_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // True only when the target user differs from the current resident and the current user has
      // UPDATE access to the target. For example, an admin clicking ban on their own account makes
      // the first test, and so the condition, false.
      public Boolean invoke() {
        return (EditUser_RootHtmlTemplateComponent.isNotEqualNullSafe(HtmlComponentUtil.getParameter(0, Entity.class), CurrentUserResidence.getResident())) && (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) HtmlComponentUtil.getParameter(0, Entity.class), "User")).isAccessible(Operation.UPDATE, (Entity) HtmlComponentUtil.getParameter(0, Entity.class)));
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("editUserPanel").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // index is the position of the activated tab in rendered order: 0 is groups, 1 is own
        // roles and 2 is permissions, the same order as the tabpanel items in renderTemplate. Any
        // other value falls to default and queues nothing. The switch unboxes the Integer, so the
        // event must carry an index value.
        switch ((Integer) ControllerOperations.getEventParameter("index", Integer.class)) {
          case 0:
            // The child is found under the key it was registered with during renderTemplate or
            // doBuildComponentTree. The cast needs the stored child to be an
            // EditUserGroups_HtmlTemplateComponent.
            Widget.addCommandResponseSafe((EditUserGroups_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserGroups"), HtmlTemplate.load(((EditUserGroups_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserGroups"))));
            break;
          case 1:
            // Tab 1 loads the own-roles child in the same way, found under the key
            // EditUserOwnRoles.
            Widget.addCommandResponseSafe((EditUserOwnRoles_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserOwnRoles"), HtmlTemplate.load(((EditUserOwnRoles_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserOwnRoles"))));
            break;
          case 2:
            // The permissions child gets a refresh command and then a load command, queued in that
            // order. The other two tabs only load.
            Widget.addCommandResponseSafe((ViewUserPermissions_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"), HtmlTemplate.refresh(((ViewUserPermissions_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"))));
            Widget.addCommandResponseSafe((ViewUserPermissions_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"), HtmlTemplate.load(((ViewUserPermissions_HtmlTemplateComponent) getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"))));
            break;
          default:
            break;
        }
      }
    }));
  }

  /**
   * Sets the three fixed tab ids. onEnter calls this before it compares the tab parameter with
   * them. A stored tab value must equal one of these strings exactly, case and spaces included, or
   * onEnter replaces it.
   */
  protected void initTemplateProperties() {
    userOwnRolesId = "User Own Roles";
    userGroupId = "User Group";
    permissionsViewId = "Permissions View";
  }

  /**
   * Sets the page title. With the login parameter jdoe, the title is the EditUser.User_{0} message
   * with jdoe HTML-escaped. With a null or empty login, it is the plain EditUser.User message. In
   * both cases the builder context is the first message argument.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", (isNotEmptyString((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("login")) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.User_{0}", new Object[]{builderContext, HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("login")))}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.User", new Object[]{builderContext})));
  }

  /**
   * Access depends only on whether the current resident holds Permission.UPDATE_USER. It does not
   * depend on which user is being edited.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_USER, CurrentUserResidence.getResident());
  }

  protected void onEnter() {
    // the tab ids are compared below, before the first render sets them
    initTemplateProperties();
    // A non-empty login takes priority over any u parameter. For example, login jdoe replaces u
    // with the first User entity whose login property equals jdoe. With a null or empty login, u
    // stays as initTemplateParameters set it.
    if (isNotEmptyStringValue((String) getTemplateParameters().get("login"))) {
      getTemplateParameters().put("u", QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", (String) getTemplateParameters().get("login")))));
    }
    // A tab that is null or not exactly one of the three ids becomes the group tab. For example,
    // tab "roles" becomes "User Group". After this the tab parameter is never null, which the
    // equals calls in the renderTemplate wrappers rely on.
    if (((String) getTemplateParameters().get("tab") == null || ((!((String) getTemplateParameters().get("tab")).equals(userGroupId)) && (!((String) getTemplateParameters().get("tab")).equals(userOwnRolesId)) && (!((String) getTemplateParameters().get("tab")).equals(permissionsViewId))))) {
      getTemplateParameters().put("tab", userGroupId);
    }
    // This check runs after the login lookup and the tab default, so it covers both an unknown
    // login and a missing u. The message carries the login, which may be null when only u was
    // supplied.
    if (EntityOperations.equals((Entity) getTemplateParameters().get("u"), null)) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser_RootTemplateController.User_{0}_is_not_found", new Object[]{((String) getTemplateParameters().get("login"))}));
    }
    // The localized tab titles are set only when the user exists, because the not-found path
    // throws before reaching them. The empty argument arrays mean these messages take no
    // parameters.
    userGroupName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.User_Group", new Object[]{});
    userOwnRolesName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.User_Own_Roles", new Object[]{});
    permissionsViewName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.Permissions_View", new Object[]{});
  }

  /**
   * Writes the tab panel: a title row with the breadcrumb, then a navigation table with one header
   * cell per tab plus the profile and ban toolbar, then a content area. Each tab's body is written
   * into a named content block and emitted later at the placeholder. The three headers stay
   * together in the navigation row while the bodies appear below it.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is derived from the full labeled input name of editUserPanel and is passed to
    // setRefreshElementId before anything is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled this component, none of the panel markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // activeTab carries the tab id as normalized by onEnter, so it always equals one of the three
    // tabid values written further down.
    builderContext.append(" activeTab=\"");
    builderContext.append(HtmlStringUtil.html((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")));
    builderContext.append("\" watchState=\"");
    builderContext.append(HtmlStringUtil.html("user-tab"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // The breadcrumb gets two entries. The first is the localized Users label with a link to the
    // Users template. The second is the user's fullName alone, with no link, and it is null when
    // the property is unset.
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.Users", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[0])}, new String[]{(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "fullName", String.class, null)}}));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      // An existing child from the previous build is reused with only its parameters swapped, so
      // it keeps its own state across re-renders. Otherwise a new child is created under this
      // component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, the child is created detached, with no controller, parent or
      // ref name in its constructor. setRefName below then gives it its name.
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("AdminBreadcrumb");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      // Registration happens before the child is built. Without a current component, nothing is
      // registered.
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Header cell of tab 0. Its tabid must equal userGroupId for the activeTab attribute and this
    // tab's wrapper test to match.
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupId));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The group tab's title text is appended directly from userGroupName. The other two tab titles
    // pass through HtmlStringUtil.html.
    builderContext.append(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupName);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Output from here to endContentBlock goes into the shared body block rather than the
    // navigation row. All three tabs append to this one block name, and the block is emitted at
    // addContentPlaceholder further down.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // Each tab child receives only the user entity u, the same entity this component resolved in
    // onEnter.
    childTemplateParameters1.put("u", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "EditUserGroups";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new EditUserGroups_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new EditUserGroups_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("EditUserGroups");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The wrapper's test is true only for the active tab. With tab equal to "User Group", this
    // body renders unwrapped and the other two do not. The equals call needs tab to be non-null,
    // which onEnter guarantees.
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).equals(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userGroupId);
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Separator cells sit between tab headers and after the last one. Each one is written after
    // the previous tab's content block has ended, so it lands in the navigation row.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    // Header cell of tab 1. Its tabid must match userOwnRolesId for the wrapper below to render
    // this body unwrapped.
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesId));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("u", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"));
    TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent4 != null) {
      String childTemplateName = "EditUserOwnRoles";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 == null) {
        childTemplateComponent2 = new EditUserOwnRoles_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);
      } else {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      }
    } else {
      childTemplateComponent2 = new EditUserOwnRoles_HtmlTemplateComponent(null, null, null, childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("EditUserOwnRoles");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // Same test against userOwnRolesId. For example, tab "User Own Roles" makes only this body
    // unwrapped.
    new AbstractWrapper(childTemplateComponent2) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).equals(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).userOwnRolesId);
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    // Header cell of tab 2, the permissions view. It is the third in order, matching index 2 in
    // the tabactivate handler.
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewId));
    builderContext.append("\" title=\"");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewName));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewName));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
    childTemplateParameters3.put("u", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"));
    TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent6 != null) {
      String childTemplateName = "ViewUserPermissions";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 == null) {
        childTemplateComponent3 = new ViewUserPermissions_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);
      } else {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      }
    } else {
      childTemplateComponent3 = new ViewUserPermissions_HtmlTemplateComponent(null, null, null, childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("ViewUserPermissions");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    // Same test against permissionsViewId. For example, tab "Permissions View" makes only this
    // body unwrapped.
    new AbstractWrapper(childTemplateComponent3) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((String) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).equals(((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).permissionsViewId);
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The right-hand cell holds the toolbar, with the profile link in one item and the ban control
    // or banned message in the next.
    builderContext.append("<td align=\"right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-d-right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The profile link appears only when the current user has READ access to the edited user's
    // profile entity.
    if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditUser_f6tew8_a0a0a0a0a0a0a0a0a1a0a0a0a0a1a0a"));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The link targets the User template with userLogin set to the user's login. An unset login
      // gives the literal string "<no user>" as the value.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "login", String.class, "<no user>"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUser.Profile", builderContext, new Object[0]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-toolbar-item-d\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The ban link requires three things: Ring integration is disabled, the edited user is not the
    // current resident, and the current user has UPDATE access to that user. The click handler's
    // condition repeats the last two.
    if (((!RingSettingsImpl.isIntegrationEnabled()) && (isNotEqualNullSafeEntity((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), CurrentUserResidence.getResident())) && (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isAccessible(Operation.UPDATE, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // cn ties the link to the ban widget whose click handler is registered in initEventHandlers.
      // p0 carries the string form of the user entity, and the handler reads it back as parameter
      // 0.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ban"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ban"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")})));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-button-default ");
      builderContext.append(InlineClassIdMap.getInstance().getId("EditUser_f6tew8_b1a0a0a0a0a1a0a0a0b0a0a0a0a0b0a0"));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The label reflects the current flag: a banned user shows Unban, otherwise Ban.
      if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isBanned((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUser.Unban", builderContext, new Object[0]);
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUser.Ban", builderContext, new Object[0]);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      // When the button is not offered, a banned user still gets a read-only banned message. An
      // unbanned user gets nothing in this cell.
      if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isBanned((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"bold error-message\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditUser.User_Banned", builderContext, new Object[0]);
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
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
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // All three tab bodies collected under this block name are written here, inside the content
    // div, after the navigation table is closed.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_editUserPanel");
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

  /**
   * Builds the same four children as renderTemplate, with the same names and parameter maps, but
   * writes no HTML. Any change to the children in one method needs a matching change in the other
   * so that both trees agree and the event handlers find the same keys.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{new String[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditUser.Users", new Object[]{builderContext}), UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[0])}, new String[]{(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "fullName", String.class, null)}}));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      // An existing child is reused with fresh parameters. Registration under its template name
      // happens only in this branch, where a current component exists.
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // In the detached branch the child gets its parameters but no parent, and it is not
      // registered anywhere.
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }
    // Each child's subtree is built before the next child is created, so the order is breadcrumb,
    // groups, own roles, then permissions.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // As in renderTemplate, each tab child gets only u.
    childTemplateParameters1.put("u", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"));
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "EditUserGroups";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new EditUserGroups_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new EditUserGroups_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    childTemplateParameters2.put("u", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"));
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent2;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "EditUserOwnRoles";
      childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent2 != null) {
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
      } else {
        childTemplateComponent2 = new EditUserOwnRoles_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);
      }
      currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    } else {
      childTemplateComponent2 = new EditUserOwnRoles_HtmlTemplateComponent(childTemplateParameters2);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    Map<String, Object> childTemplateParameters3 = new StringHashMap<Object>();
    childTemplateParameters3.put("u", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"));
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent3;
    if (currentTemplateComponent3 != null) {
      String childTemplateName = "ViewUserPermissions";
      childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent3 != null) {
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
      } else {
        childTemplateComponent3 = new ViewUserPermissions_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);
      }
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    } else {
      childTemplateComponent3 = new ViewUserPermissions_HtmlTemplateComponent(childTemplateParameters3);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }

  @Override
  @SuppressWarnings(value = "unchecked")
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller, parameters come from the request: tab and login are converted
    // from strings to String, and u is converted to an Entity. Without one, the superclass
    // supplies the map.
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // A missing or unknown tab is corrected later by onEnter, which also replaces u whenever
      // login is non-empty.
      MapSequence.fromMap(rootMap).put("tab", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("tab"), String.class.getName())));
      MapSequence.fromMap(rootMap).put("login", ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("login"), String.class.getName())));
      MapSequence.fromMap(rootMap).put("u", ((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("u"), Entity.class.getName())));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Null-tolerant not-equal test. (null, null) gives false and (null, x) gives true. Otherwise the
   * result of first.equals(second) is negated, so (a, a) gives false. The ban handler's condition
   * uses it to compare the target with the current resident.
   */
  private static boolean isNotEqualNullSafe(Object first, Object second) {
    return (first == null ? (first != second) : (!first.equals(second)));
  }

  /**
   * True only for a non-null string with at least one character. null and "" give false, "jdoe"
   * gives true. fillLayoutParameters uses it to choose the title message.
   */
  public static boolean isNotEmptyString(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same test as isNotEmptyString. onEnter uses this one to decide whether to look the user up by
   * login.
   */
  public static boolean isNotEmptyStringValue(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Same null-tolerant test as isNotEqualNullSafe. The render-time ban check uses it to compare
   * the edited user with the current resident.
   */
  private static boolean isNotEqualNullSafeEntity(Object first, Object second) {
    return (first == null ? (first != second) : (!first.equals(second)));
  }
}
