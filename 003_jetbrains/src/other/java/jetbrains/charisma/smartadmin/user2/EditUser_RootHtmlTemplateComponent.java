/*
 * Serves an admin page for editing one user: a three-tab panel (groups, own roles, permissions)
 * under a breadcrumb, plus a toolbar with a profile link and a ban/unban toggle. A request enters
 * through initTemplateParameters, which turns the action's string parameters into "tab", "login"
 * and "u". onEnter then resolves "u" from "login", forces "tab" into range and rejects the request
 * when no user is found. doBuildComponentTree and renderTemplate both create or reuse the same
 * four named child components, and renderTemplate also writes the HTML. The two event handlers
 * read those same parameters and children by name, so the parameter keys and child names must
 * match across all methods.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.charisma.smartadmin.admin2.AdminBreadcrumb_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Root template component of the user-editing page; its state is the template parameter map
 * holding "u" (the edited user entity), "login" and "tab" (selected tab index).
 */
public class EditUser_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors taking a parent component build the page as a child; those without a template
   * name register it under "EditUser".
   */
  public EditUser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used when the page is the target of an action; templateActionController is what
   * initTemplateParameters reads the request parameters from.
   */
  public EditUser_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone root with no controller and no parent, named "EditUser" and seeded with the given
   * parameters.
   */
  public EditUser_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUser", templateParameters);
  }

  public EditUser_RootHtmlTemplateComponent() {
    super(null, null, "EditUser");
  }

  /**
   * Registers handlers for two widgets whose cn attributes are written in renderTemplate: the
   * "ban" link and the "editUserPanel" tab panel.
   */
  @Override
  protected void initEventHandlers() {
    // The action flips the banned flag of "u": it reads isBanned for the entity, negates it and
    // writes it back with setBanned, then queues a refresh of this whole component so the link
    // label and panel are redrawn.
    addEventHandler(new TemplateEventHandler(getWidget("ban").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUser_RootHtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).setBanned(!((UserImpl) DnqUtils.getPersistentClassInstance((Entity) EditUser_RootHtmlTemplateComponent.this.getTemplateParameters().get("u"), "User")).isBanned((Entity) EditUser_RootHtmlTemplateComponent.this.getTemplateParameters().get("u")), (Entity) EditUser_RootHtmlTemplateComponent.this.getTemplateParameters().get("u"));
        Widget.addCommandResponseSafe(EditUser_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(EditUser_RootHtmlTemplateComponent.this));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Guard for the ban action: parameter 0 is the entity sent in the link's p0 attribute. The
      // action runs only if that entity is not the current user and the user object grants UPDATE
      // on it. This matches the condition that decides whether the link is rendered at all.
      public Boolean invoke() {
        return !ObjectUtils.equals(HtmlComponentUtil.getParameter(0, Entity.class), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(HtmlComponentUtil.getParameter(0, Entity.class), "User")).isAccessible(OperationImpl.UPDATE, HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("editUserPanel").getEventName("tabactivate"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The event's "index" parameter is the activated tab. 0 loads EditUserGroups, 1 loads
        // EditUserOwnRoles, and 2 refreshes then loads ViewUserPermissions. Any other index does
        // nothing. Children are found by the names they were registered under during rendering, so
        // a missing child makes the lookup return null.
        switch (ControllerOperations.getEventParameter("index", Integer.class).intValue()) {
          case 0:
            Widget.addCommandResponseSafe((EditUserGroups_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserGroups"), HtmlTemplate.load(((EditUserGroups_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserGroups"))));
            break;
          case 1:
            Widget.addCommandResponseSafe((EditUserOwnRoles_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserOwnRoles"), HtmlTemplate.load(((EditUserOwnRoles_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("EditUserOwnRoles"))));
            break;
          case 2:
            // The permissions view gets a refresh before its load, unlike the other two tabs,
            // which are only loaded.
            Widget.addCommandResponseSafe((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"), HtmlTemplate.refresh(((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"))));
            Widget.addCommandResponseSafe((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"), HtmlTemplate.load(((ViewUserPermissions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditUser_RootHtmlTemplateComponent.this).get("ViewUserPermissions"))));
            break;
          default:
            break;
        }
      }
    }));
  }

  /**
   * The base class runs this component's work through the executor field; this class sets it only
   * here.
   */
  @Override
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * No work before rendering; the user lookup and parameter checks already ran in onEnter.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // A non-empty login takes priority: "u" is replaced by the first User whose login property
    // equals it, overwriting any entity passed directly as "u". For example, login "jdoe" stores
    // the first User with login "jdoe".
    if (StringUtils.isNotEmpty((String) getTemplateParameters().get("login"))) {
      getTemplateParameters().put("u", QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "User", new QueryTree.PropertyEqual("login", (String) getTemplateParameters().get("login")))));
    }
    // Forces "tab" into 0..3. The null test comes first so the unboxing calls after it cannot fail
    // on a missing value. For example, tab=-1 or tab=7 becomes 0, while tab=2 and tab=3 stay. Note
    // that 3 is kept although only tabs 0-2 have children.
    if ((Integer) getTemplateParameters().get("tab") == null || ((Integer) getTemplateParameters().get("tab")).intValue() < 0 || ((Integer) getTemplateParameters().get("tab")).intValue() > 3) {
      getTemplateParameters().put("tab", 0);
    }
    // Ends the request with a not-found page when no user was resolved. If the page was opened
    // with "u" alone, login is null and the message reads "User [null] is not found."
    if (EntityOperations.equals((Entity) getTemplateParameters().get("u"), null)) {
      throw new PageNotFoundException("User [" + (String) getTemplateParameters().get("login") + "] is not found.");
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name of "editUserPanel" unless an "id"
    // parameter overrides it. It is recorded as the refresh target, so HtmlTemplate.refresh on
    // this component replaces this element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has already produced this call's output, and none of
    // the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    // The cn attribute carries the ref path of "editUserPanel"; this ties the browser's
    // tabactivate event to the handler registered in initEventHandlers.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // activeTab is the value onEnter left in "tab", so the panel opens on that tab. watchState is
    // the fixed string "user-tab".
    builderContext.append(" activeTab=\"");
    builderContext.append(HtmlStringUtil.html((Integer) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")));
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
    // Breadcrumb trail with two entries: a "Users" label linked to the Users template, and the
    // user's fullName with no link. For a user named "Jane Doe" the list is {{"Users", <users
    // uri>}, {"Jane Doe"}}.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{"Users", UrlUtil.getHtmlTemplateUri("Users", "groupName")}, {(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "fullName", String.class, null)}}));
    // Reuse-or-create: a child left from the previous render under the same name is reused with
    // fresh parameters; otherwise a new one is made with this component as parent. With no current
    // component, a standalone child is created instead.
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // The ref name and the registration under the template name let later code, such as
    // getChildrenTemplateComponents in the tab handler, find this child by name.
    childTemplateComponent.setRefName("AdminBreadcrumb");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Building the child writes its markup at the current position, inside the jt-panel-title div.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The body is a table of tab headers on the left and the toolbar on the right, followed by a
    // content area for the tab bodies.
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
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">User Groups</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // The tab body is written into the named content block, not inline after the header cell. All
    // three tabs use the same block name, and the collected bodies are emitted where
    // addContentPlaceholder names that block, inside jt-tabpanel-content.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    // Each tab body starts inside a jt-panel-inactive wrapper div; the closing tag is written
    // right after the child is built.
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // Every tab child receives only "u", the entity onEnter has already checked against null.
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
      childTemplateComponent1 = new EditUserGroups_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("EditUserGroups");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    // The wrapper is constructed around the child and not kept in a variable. Its
    // shouldRenderUnWrapped is true only when "tab" is 0, so only the selected tab's child renders
    // unwrapped; for example, tab=1 leaves this child wrapped. The cast assumes the current
    // component at evaluation time is this root class.
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((Integer) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).intValue() == 0;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Closes the block started for this tab, so the markup that follows goes back into the
    // navigation table.
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // A separator cell follows each of the three tab header cells.
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">User Own Roles</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Second tab body goes into the same content block name, after the first tab's body.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editUserPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    Map<String, Object> childTemplateParameters2 = new StringHashMap<Object>();
    // Same single "u" parameter as the other tab children.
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
      childTemplateComponent2 = new EditUserOwnRoles_HtmlTemplateComponent();
      childTemplateComponent2.setTemplateParameters(childTemplateParameters2);
    }
    childTemplateComponent2.setRefName("EditUserOwnRoles");
    TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent5 != null) {
      currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
    }
    // Unwrapped only when "tab" is 1, so with the default tab 0 this child stays wrapped.
    new AbstractWrapper(childTemplateComponent2) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((Integer) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).intValue() == 1;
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
    builderContext.append("<td class=\"jt-tabpanel-item\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Permissions View</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Third tab body, collected under the same block name as the first two.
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
      childTemplateComponent3 = new ViewUserPermissions_HtmlTemplateComponent();
      childTemplateComponent3.setTemplateParameters(childTemplateParameters3);
    }
    childTemplateComponent3.setRefName("ViewUserPermissions");
    TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent7 != null) {
      currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
    }
    // Unwrapped only when "tab" is 2. With tab=3, which onEnter allows, none of the three children
    // is unwrapped.
    new AbstractWrapper(childTemplateComponent3) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return ((Integer) ((EditUser_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("tab")).intValue() == 2;
      }
    };
    // Building this child registers it under "ViewUserPermissions", the name the tab handler uses
    // for its refresh-then-load on index 2.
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
    // Right-hand cell holding the toolbar with the profile and ban items.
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
    // The Profile link appears only when the user's related "profile" entity grants READ. The
    // profile is fetched through the "profile" association twice, once to pick the persistent
    // class and once for the access check.
    if (((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "profile"), "UserProfile")).isAccessible(OperationImpl.READ, AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "profile"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"deleteIssueBut\"");
      builderContext.append(" href=\"");
      // Links to the User template with a userLogin query parameter built from the login property.
      // "<no user>" is used when the property has no value, and the typeConvertManager bean turns
      // it into the query string value.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Profile</a>");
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
    // Same condition as the ban event guard: the edited user is not the current resident and
    // UPDATE is allowed. When it fails, the visitor sees at most the static banned notice below.
    if (!ObjectUtils.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isAccessible(OperationImpl.UPDATE, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn ref path of "ban" connects clicks on this link to the click handler registered in
      // initEventHandlers.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ban"));
      builderContext.append("\"");
      // p0 carries "u" as a string from typeConvertManager, matching parameter index 0 that the
      // ban guard reads back as an Entity.
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The entity is passed to checkId alongside the base name when forming the link's id.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ban"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      builderContext.append("\"");
      builderContext.append(" class=\"deleteIssueBut\"");
      // href is a no-op script URL, so the click is handled only through the widget event, not by
      // navigation.
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The label shows the action a click would take: "Unban" for a banned user, "Ban" otherwise.
      // After the action refreshes the component, the label reflects the new state.
      if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isBanned((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
        builderContext.appendIndent();
        builderContext.append("Unban");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("Ban");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "User")).isBanned((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))) {
      builderContext.appendIndent();
      builderContext.append("<b class=\"error-message\">User Banned</b>");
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
    // Emits every block collected under "__TAB_PANEL_ITEM_BODY_editUserPanel", placing the three
    // tab bodies inside the content div after the navigation table.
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
   * Builds the same four children as renderTemplate (breadcrumb, groups, own roles, permissions)
   * without writing HTML. The names and parameters must stay identical to those in renderTemplate,
   * because later renders and the tab handler look the children up by name.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // Same two-entry breadcrumb list as in renderTemplate, rebuilt from the current "u".
    childTemplateParameters.put("nav", ListSequence.fromListAndArray(new ArrayList<String[]>(), new String[][]{{"Users", UrlUtil.getHtmlTemplateUri("Users", "groupName")}, {(String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), "fullName", String.class, null)}}));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "AdminBreadcrumb";
      // A child from the earlier tree is reused with new parameters, otherwise a new one is
      // created. The child is then registered with the current component under its template name.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component, the child is created standalone from the parameter map and not
      // registered anywhere.
      childTemplateComponent = new AdminBreadcrumb_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own subtree is built before the next sibling.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap<Object>();
    // Each tab child gets the same "u" entity as its only parameter, as in renderTemplate.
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
    // Last of the four children; the order here follows the visual order in renderTemplate.
    TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
  }

  /**
   * No bindings to populate; the page has no form fields of its own.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * When an action controller is present, its three string parameters are converted by the
   * typeConvertManager bean. "tab" becomes an Integer, "login" a String and "u" an Entity, all
   * stored in a fresh map. A "tab" that converts to null or falls outside 0..3 is reset to 0 later
   * by onEnter.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      MapSequence.fromMap(rootMap).put("tab", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("tab")), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("login", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("login")), String.class.getName()));
      // "u" is only a starting value; a non-empty login replaces it in onEnter.
      MapSequence.fromMap(rootMap).put("u", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) action.getActionParameters().get("u")), Entity.class.getName()));
      return rootMap;
    }
    // Without an action controller, the base class supplies the parameters.
    return super.initTemplateParameters();
  }

  /**
   * Returns a component for embedding this page: it reuses the previous child with the given name
   * if one exists, or creates one under the current component. A standalone root is created when
   * there is no current component. In every case the given parameters replace the component's
   * parameters. Unlike the child creation in renderTemplate, this method does not register the
   * result with the parent or set a ref name.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (oldChildTemplateComponent == null) {
        oldChildTemplateComponent = new EditUser_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
      result = oldChildTemplateComponent;
    } else {
      result = new EditUser_RootHtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }
}
