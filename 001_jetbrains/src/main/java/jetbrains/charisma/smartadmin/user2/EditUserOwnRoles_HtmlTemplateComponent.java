/*
 * Renders an HTML panel for the roles a user holds directly, and handles assigning, editing and
 * removing them. The user entity comes from template parameter "u", and every method reads it.
 * renderTemplate writes the markup and builds two child components: the EditUserRoleDialog, only
 * when the current user may update "u", and the UserRole list, which gets an "editable" flag and
 * the user's "userRoles". doBuildComponentTree sets up the same children without writing markup.
 * The click handlers open that dialog, while the dialog's submit callback and unassignRole change
 * data, commit the transient session and queue a refresh of this panel.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartadmin.group2.EditUserRoleDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartadmin.group2.UserRole_HtmlTemplateComponent;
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

public class EditUserOwnRoles_HtmlTemplateComponent extends TemplateComponent {
  public EditUserOwnRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public EditUserOwnRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public EditUserOwnRoles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public EditUserOwnRoles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The no-argument and map-only constructors fix the template name to "EditUserOwnRoles" and have
   * no controller or parent component.
   */
  public EditUserOwnRoles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditUserOwnRoles", templateParameters);
  }
  public EditUserOwnRoles_HtmlTemplateComponent() {
    super(null, null, "EditUserOwnRoles");
  }
  /**
   * Registers two click handlers that open the role dialog and one method-call handler for
   * removing a user role.
   */
  protected void initEventHandlers() {
    // "Assign role" opens the dialog with user role, role and projects all null, so nothing is
    // preset.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("addRoleToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The dialog is found among this component's children by its template name. It is only
        // registered there when the update-access branch of rendering or tree building ran.
        EditUserRoleDialog_HtmlTemplateComponent dlg = (EditUserRoleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditUserOwnRoles_HtmlTemplateComponent) EditUserOwnRoles_HtmlTemplateComponent.this)).get("EditUserRoleDialog");
        dlg.showDlg(null, null, null);
      }
    }));
    // The editRole widget belongs to the UserRole child. Event parameter 0 is the clicked
    // user-role entity, and its "role" and "projects" associations fill the dialog.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "UserRole").getWidget("editRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditUserRoleDialog_HtmlTemplateComponent dlg = (EditUserRoleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((EditUserOwnRoles_HtmlTemplateComponent) EditUserOwnRoles_HtmlTemplateComponent.this)).get("EditUserRoleDialog");
        dlg.showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), AssociationSemantics.<Entity>getToOne(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "role"), AssociationSemantics.<Entity>getToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "projects"));
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_unassignRole")) {
      public void handle() {
        // The client passes the user role to remove as event parameter "__param__ur".
        unassignRole(ControllerOperations.<Entity>getEventParameter("__param__ur", Entity.class));
      }
    });
  }
  /**
   * Writes the outer jt-panel div, the optional assign link with its dialog, then the role list,
   * and closes both divs in reverse order of opening.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An explicit "id" parameter wins; otherwise the id is the full labeled name of
    // "editUserOwnRolesPanel". The same value becomes the refresh element id, so later refresh
    // responses target this div.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserOwnRolesPanel"));
    ((EditUserOwnRoles_HtmlTemplateComponent) this).setRefreshElementId(id);
    // When tryRenderHidden accepts this id, nothing more is written for the panel.
    if (((EditUserOwnRoles_HtmlTemplateComponent) this).tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editUserOwnRolesPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editUserOwnRolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The link and the dialog appear only if the user in "u" is accessible for the UPDATE
    // operation. The same check sets the list's "editable" flag, so the edit controls and the
    // assign link appear or vanish together.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addRoleToGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addRoleToGroup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"actionUnderTable\"");
      builderContext.append(" href=\"javascript:void(0)\">Assign role</a>");
      builderContext.appendNewLine();
      {
        String childTemplateName = "EditUserRoleDialog";
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // The dialog's onSubmit is a new callback from onUserRoleSubmit, bound to this panel so it
        // can read "u" and refresh the panel.
        childTemplateParameters.put("onSubmit", ((EditUserOwnRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
        if (currentTemplateComponent != null) {
          // A child kept from the previous build under the same name is reused and only gets the
          // new parameters. Without one, a new child is created with this component as its parent.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // With no current component, the child is built standalone and is not registered as a
          // child, so it can't be looked up by name later.
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent();
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // The ref name matches the template name used for the later lookup in the event handlers.
        childTemplateComponent.setRefName("EditUserRoleDialog");
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return false;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
    {
      String childTemplateName = "UserRole";
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      // "editable" repeats the UPDATE access check made above for the assign link.
      childTemplateParameters.put("editable", ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      // "roles" is the live "userRoles" association of "u", so the list shows the roles the user
      // holds directly.
      childTemplateParameters.put("roles", AssociationSemantics.<Entity>getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "userRoles"));
      if (currentTemplateComponent != null) {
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
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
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
   * Mirrors the child setup of renderTemplate but calls buildComponentTree and emits no markup. It
   * uses the same access condition, so both paths create the same set of children. When there is
   * no current component, children are created with only their parameters.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")))) {
      {
        String childTemplateName = "EditUserRoleDialog";
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("onSubmit", ((EditUserOwnRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          // Unlike renderTemplate, registration sits inside the non-null branch, which already
          // holds only when a current component exists.
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
    {
      String childTemplateName = "UserRole";
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("editable", ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"))));
      childTemplateParameters.put("roles", AssociationSemantics.<Entity>getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u")), "userRoles"));
      if (currentTemplateComponent != null) {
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
   * Removes one user role of "u". It runs UserImpl.checkAccess with "No access." as the message,
   * on the condition that "u" is updatable and the role belongs to "u". The deletion is then
   * committed and a refresh of this panel is queued.
   */
  public void unassignRole(final Entity ur) {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The ownership test keeps a request from naming a user role that belongs to some other
        // user.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(((Entity) EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "User")).isAccessible(OperationImpl.UPDATE.get(), ((Entity) EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u"))) && isOwnUserRole(ur);
      }
    }, "No access.");
    EntityOperations.<Entity>remove(ur);
    // The intermediate commit stores the removal before the refresh response is added, so the
    // re-rendered list no longer shows it.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    Widget.addCommandResponseSafe((EditUserOwnRoles_HtmlTemplateComponent) this, HtmlTemplate.refresh(((EditUserOwnRoles_HtmlTemplateComponent) this)));
  }
  /**
   * Scans the "userRoles" of "u" with EntityOperations.equals and returns true at the first match.
   * An empty association gives false.
   */
  private boolean isOwnUserRole(Entity ur) {
    for (Entity own : AssociationSemantics.<Entity>getToMany(((Entity) this.getTemplateParameters().get("u")), "userRoles")) {
      if (EntityOperations.equals(own, ur)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Builds the dialog's submit callback, which takes the user role, the chosen role and its
   * projects. UserRoleImpl.modifyRoleWithCheck receives a supplier of the roles of "u", the user
   * itself and true, and its boolean result decides between commit and abort.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>> onUserRoleSubmit() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Iterable<Entity>>() {
      public void invoke(Entity ur, Entity r, Iterable<Entity> projects) {
        boolean shouldCommit = UserRoleImpl.modifyRoleWithCheck(ur, r, projects, new _FunctionTypes._return_P0_E0<Iterable<Entity>>() {
          public Iterable<Entity> invoke() {
            return AssociationSemantics.<Entity>getToMany(((Entity) EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u")), "userRoles");
          }
        }, ((Entity) EditUserOwnRoles_HtmlTemplateComponent.this.getTemplateParameters().get("u")), true);
        // On true, the change is committed and a "Role assigned." info message is queued. On
        // false, the session changes are aborted and no message is sent.
        if (shouldCommit) {
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(((EditUserOwnRoles_HtmlTemplateComponent) EditUserOwnRoles_HtmlTemplateComponent.this), BaseHtmlTemplate.<HtmlTemplate>showInfoMessageDefault(((EditUserOwnRoles_HtmlTemplateComponent) EditUserOwnRoles_HtmlTemplateComponent.this), "Role assigned."));
        } else {
          DnqUtils.getCurrentTransientSession().intermediateAbort();
        }
        // The refresh is queued in both cases, so after an abort the panel re-renders the stored
        // roles.
        Widget.addCommandResponseSafe(((EditUserOwnRoles_HtmlTemplateComponent) EditUserOwnRoles_HtmlTemplateComponent.this), HtmlTemplate.refresh(((EditUserOwnRoles_HtmlTemplateComponent) EditUserOwnRoles_HtmlTemplateComponent.this)));
      }
    };
  }
}
