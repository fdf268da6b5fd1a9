/*
 * Renders the roles panel of one user group, taken from the "ug" template parameter, and handles
 * adding, editing and removing that group's user roles. Both renderTemplate and
 * doBuildComponentTree create the same two children under the same UPDATE-access condition: an
 * EditUserRoleDialog, only when the group is updatable, and a UserRole list fed with the group's
 * roles and an editable flag. The click handlers find those children by their ref names and open
 * the dialog, either empty or pre-filled from the clicked role. The dialog reports back through
 * the callback from onUserRoleSubmit, which commits or aborts the session and refreshes this
 * panel, while unassignRole removes a role after an access check.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditGroupRoles_HtmlTemplateComponent extends TemplateComponent {

  public EditGroupRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(/*parentTemplateActionController*/ null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(/*parentTemplateActionController*/ null, parentTemplateComponent, templateName);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or action controller the template name falls back to "EditGroupRoles"; the
   * no-argument form below does the same without parameters.
   */
  public EditGroupRoles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(/*parentTemplateActionController*/ null, /*parentTemplateComponent*/ null, "EditGroupRoles", templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent() {
    super(/*parentTemplateActionController*/ null, /*parentTemplateComponent*/ null, "EditGroupRoles");
  }

  /**
   * Registers three handlers: two widget clicks that open the dialog and one method-call event
   * that unassigns a role. The dialog lookups depend on render or build having registered a child
   * under the ref name "EditUserRoleDialog".
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("addRoleToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        // The dialog child is found among this component's children by ref name; it is created
        // only when the group passes the UPDATE check, and the "Add role" link is rendered under
        // the same check.
        EditUserRoleDialog_HtmlTemplateComponent editUserRoleDialog = (EditUserRoleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditGroupRoles_HtmlTemplateComponent.this).get("EditUserRoleDialog");
        // Calls showDlg with no existing user role, role or projects, since the add path has none
        // to pass.
        editUserRoleDialog.showDlg(/*userRole*/null, /*role*/null, /*projects*/null);
      }
    }));
    // The event name is taken from the "editRole" widget inside the "UserRole" child rather than
    // from a widget of this component.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "UserRole").getWidget("editRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      @Override
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent editUserRoleDialog = (EditUserRoleDialog_HtmlTemplateComponent) getChildrenTemplateComponents(EditGroupRoles_HtmlTemplateComponent.this).get("EditUserRoleDialog");
        // Event parameter 0 is the clicked user role entity; its "role" to-one link and "projects"
        // to-many link are read from it and handed to the dialog with the entity itself.
        editUserRoleDialog.showDlg(HtmlComponentUtil.getParameter(0, Entity.class), AssociationSemantics.getToOne(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "role"), AssociationSemantics.getToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "projects"));
      }
    }));
    // Fired by a method-call event path; the user role to remove arrives as the event parameter
    // "__param__ur", and all checking is left to unassignRole.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_unassignRole")) {

      @Override
      public void handle() {
        unassignRole(ControllerOperations.<Entity>getEventParameter("__param__ur", Entity.class));
      }
    });
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter overrides the default id built from the "editGroupRolesPanel"
    // label, and the value is registered as the refresh element id before anything is written.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupRolesPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true the method stops here, so none of the panel markup or
    // children is produced on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editGroupRolesPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is escaped with HtmlStringUtil.html before being placed in the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupRolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Each increaseIndent here is matched by a decreaseIndent before the two closing div tags at
    // the end, keeping nested output aligned.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The UPDATE access check on the group gates both the "Add role" link and the dialog child;
    // the same check is repeated for the "editable" flag below and in doBuildComponentTree, and
    // all copies must agree.
    if (((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRoleToGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRoleToGroup"))));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Add role</a>");
      builderContext.appendNewLine();
      {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        // The dialog receives the submit callback from onUserRoleSubmit, which passes the chosen
        // values on for this group and refreshes the panel.
        childTemplateParameters.put("onSubmit", ((EditGroupRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditUserRoleDialog";
          // A child left from the previous render under this name is reused with fresh parameters,
          // so its instance survives re-rendering; only when none exists is a new dialog created
          // under this component.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component the dialog is created detached and given its parameters
          // afterwards.
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // This ref name is what the click handlers use to find the dialog.
        childTemplateComponent.setRefName("EditUserRoleDialog");

        {
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent1 != null) {
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

          }
        }
        AbstractWrapper childTemplateComponentWrapper = new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };

        // Writes the dialog's own markup into the same builder, inside the panel content div.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }

    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The list child gets the same UPDATE result as "editable", so it learns whether the group
      // may be changed.
      childTemplateParameters.put("editable", ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
      // The roles are read from the group at render time, so after a commit and refresh they
      // reflect the change.
      childTemplateParameters.put("roles", ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserRole";
        // Same reuse rule as the dialog: an existing "UserRole" child keeps its instance and only
        // gets the new parameters.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new UserRole_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new UserRole_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("UserRole");

      {
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);

        }
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Unwinds the two indent levels opened above and closes the content and panel divs in reverse
    // order.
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
   * Builds the child component tree without writing markup. It must create the same children under
   * the same conditions as renderTemplate, otherwise lookups by ref name and reuse of old children
   * would see a different tree between passes. Unlike renderTemplate, it attaches each child
   * directly to the current component and sets no ref name.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      if (((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))) {
        final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("onSubmit", ((EditGroupRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "EditUserRoleDialog";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The detached case uses the parameter-map constructor, passing the parameters at
          // construction time instead of setting them afterwards.
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }

    {
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("editable", ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
      childTemplateParameters.put("roles", ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "UserRole";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new UserRole_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new UserRole_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Removes a user role from the group. The predicate handed to UserImpl.checkAccess requires both
   * UPDATE access to the group and that the entity is one of the group's own roles; the check is
   * made before the remove call, with "No access." as the message.
   */
  public void unassignRole(final Entity ur) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

      @Override
      public Boolean invoke() {
        // The membership test keeps a user role belonging to another group from being removed
        // through this panel, even when this group is updatable.
        return ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).isAccessible(OperationImpl.UPDATE.get(), (Entity) getTemplateParameters().get("ug")) && isGroupUserRole(ur);
      }
    }, "No access.");
    EntityOperations.remove(ur);
    // Commits the removal so the refreshed panel, which re-reads the group's roles, no longer
    // lists it.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // Queues a refresh of this component as the response to the command.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * Linear scan of the group's user roles with EntityOperations.equals; returns false when the
   * group has no roles or ur is not among them, for example a role of some other group.
   */
  private boolean isGroupUserRole(Entity ur) {
    for (Entity groupRole : ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) getTemplateParameters().get("ug"))) {
      if (EntityOperations.equals(groupRole, ur)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the callback passed to the dialog as "onSubmit". It hands the user role, chosen role
   * and projects to UserRoleImpl.modifyRoleWithCheck, together with a supplier of the group's
   * current roles, the group itself and false.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>> onUserRoleSubmit() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Iterable<Entity>>() {

      @Override
      public void invoke(Entity ur, Entity r, Iterable<Entity> projects) {
        // On a true result an info message is queued and the session committed; on false the
        // session's intermediate changes are aborted instead.
        if (UserRoleImpl.modifyRoleWithCheck(ur, r, projects, new _FunctionTypes._return_P0_E0<Iterable<Entity>>() {

          @Override
          public Iterable<Entity> invoke() {
            return ((UserGroupImpl) DnqUtils.<Entity>getPersistentClassInstance((Entity) getTemplateParameters().get("ug"), "UserGroup")).getUserRoles((Entity) getTemplateParameters().get("ug"));
          }
        }, (Entity) getTemplateParameters().get("ug"), false)) {
          Widget.addCommandResponseSafe(EditGroupRoles_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(EditGroupRoles_HtmlTemplateComponent.this, "Role assigned."));
          DnqUtils.getCurrentTransientSession().intermediateCommit();
        } else {
          DnqUtils.getCurrentTransientSession().intermediateAbort();
        }
        // The panel is refreshed in both outcomes, so the list is re-read after either commit or
        // abort.
        Widget.addCommandResponseSafe(EditGroupRoles_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGroupRoles_HtmlTemplateComponent.this));
      }
    };
  }

}
