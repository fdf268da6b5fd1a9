/*
 * Renders a panel listing a user group's roles, where the group is the entity in the "ug" template
 * parameter, and handles the panel's role edits. When the current user may update that group, the
 * panel also shows an "Add role" link and an edit dialog child. renderTemplate writes the markup
 * and builds the children, and doBuildComponentTree builds the same children without output, so
 * both must keep the same ref names, "EditUserRoleDialog" and "UserRole". The click handlers open
 * that dialog, and the server-call handlers go to unassignRole and onUserRoleSubmit. Both of those
 * run under the executor set in createExecutor.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserRoleImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class EditGroupRoles_HtmlTemplateComponent extends TemplateComponent {
  public EditGroupRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors that take no template name use "EditGroupRoles"; the others differ only
   * in whether an action controller, a parent component or both are passed on.
   */
  public EditGroupRoles_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGroupRoles", templateParameters);
  }

  public EditGroupRoles_HtmlTemplateComponent() {
    super(null, null, "EditGroupRoles");
  }

  @Override
  protected void initEventHandlers() {
    // Opens the dialog with three nulls, meaning no existing user role, role or projects. The
    // submit callback then skips removal and only creates a role.
    addEventHandler(new TemplateEventHandler(getWidget("addRoleToGroup").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditUserRoleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupRoles_HtmlTemplateComponent.this).get("EditUserRoleDialog")).showDlg(null, null, null);
      }
    }));
    // The edit click belongs to the "editRole" widget inside the "UserRole" child. Parameter 0 is
    // the clicked user role, and its "role" link and "projects" set prefill the dialog, so a
    // submit replaces that user role.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "UserRole").getWidget("editRole").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditUserRoleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditGroupRoles_HtmlTemplateComponent.this).get("EditUserRoleDialog")).showDlg(HtmlComponentUtil.getParameter(0, Entity.class), AssociationSemantics.getToOne(HtmlComponentUtil.getParameter(0, Entity.class), "role"), new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(HtmlComponentUtil.getParameter(0, Entity.class), "projects")));
      }
    }));
    // The user role to remove arrives as the "__param__ur" event parameter of the server call.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_unassignRole")) {
      @Override
      public void handle() {
        unassignRole(ControllerOperations.getEventParameter("__param__ur", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUserRoleSubmit")) {
      @Override
      public void handle() {
        onUserRoleSubmit();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // unassignRole and onUserRoleSubmit read this.executor, so it has to be set here before either
    // of them runs.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" parameter wins if given; otherwise the id falls back to the full labeled input name
    // of "editGroupRolesPanel". It is stored as the refresh element id, so
    // HtmlTemplate.refresh(this) later targets this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupRolesPanel")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing more is written for this panel.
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editGroupRolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The link and dialog are only emitted for users who may UPDATE this group. The same check is
    // repeated for "editable", in doBuildComponentTree and in unassignRole.
    if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup")).isAccessible(OperationImpl.UPDATE, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")))) {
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
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      // Calling onUserRoleSubmit here opens a transaction if needed and returns the callback the
      // dialog stores as "onSubmit"; the callback's own work happens later, when the dialog
      // invokes it.
      childTemplateParameters.put("onSubmit", ((EditGroupRoles_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onUserRoleSubmit());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "EditUserRoleDialog";
        // A child with this name from the previous render is reused and only given the new
        // parameters; otherwise a fresh one is made with this component as parent.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the dialog is built standalone, with parameters set after
        // construction.
        childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("EditUserRoleDialog");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        // Registering under its template name is what lets the click handlers find the dialog
        // through getChildrenTemplateComponents(...).get("EditUserRoleDialog").
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // The "UserRole" list child is built whether or not the user has update access. It gets that
    // access result as "editable" and the group's "groupRoles" wrapped as "UserRole" entities as
    // "roles".
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("editable", ((UserGroupImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup")).isAccessible(OperationImpl.UPDATE, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))));
    childTemplateParameters.put("roles", new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "groupRoles")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "UserRole";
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
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (parentTemplateComponent != null) {
      parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Each decreaseIndent undoes one of the two increaseIndent calls above, so the two closing
    // tags line up with their opening divs.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Builds the same two children as renderTemplate but writes no markup. Here the child is added
    // to the current component only inside the non-null branch, and the standalone case uses the
    // constructor that takes the parameters.
    if (((UserGroupImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup")).isAccessible(OperationImpl.UPDATE, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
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
        childTemplateComponent = new EditUserRoleDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
    childTemplateParameters.put("editable", ((UserGroupImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "UserGroup")).isAccessible(OperationImpl.UPDATE, ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug"))));
    childTemplateParameters.put("roles", new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ug")), "groupRoles")));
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

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Removes one user role from the group. Inside the transaction the access check passes only when
   * the group is update-accessible and ur is among its "groupRoles", so a role from another group
   * does not qualify. The removal is then committed and a refresh of this panel is queued.
   */
  public void unassignRole(final Entity ur) {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // The executor is skipped only when the thread already has a session and it is the executor's
    // own. For example, thread session S equal to executor session S gives false, and the call
    // runs in the existing transaction; no thread session or a different one runs prolog, start
    // and, in finally, epilog.
    final boolean useExecutor = !(transientSession != null && transientSession == transactionExecutor.getSession());
    if (useExecutor) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((UserGroupImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("ug")), "UserGroup")).isAccessible(OperationImpl.UPDATE, ((Entity) getTemplateParameters().get("ug"))) && containsRole(AssociationSemantics.getToMany(((Entity) getTemplateParameters().get("ug")), "groupRoles"), ur);
        }
      }, "No access.");
      // The removal happens only after checkAccess returns, and intermediateCommit makes it
      // visible before the refresh response is queued.
      EntityOperations.remove(ur);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Builds the dialog's submit callback, taking the existing user role, the role and the projects.
   * The transaction wrapped around this method covers only creating the callback. invoke() works
   * in whatever session is current when the dialog calls it, and commits through
   * DnqUtils.getCurrentTransientSession.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Iterable<Entity>> onUserRoleSubmit() {
    final ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    final boolean useExecutor = !(transientSession != null && transientSession == transactionExecutor.getSession());
    if (useExecutor) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return new _FunctionTypes._void_P3_E0<Entity, Entity, Iterable<Entity>>() {
        public void invoke(Entity ur, Entity r, Iterable<Entity> projects) {
          // When editing, the old user role is removed first so that the new one replaces it. From
          // "Add role" ur is null, and nothing is removed.
          if (!(EntityOperations.equals(ur, null))) {
            EntityOperations.remove(ur);
          }
          // createRoleWithCheck gets the chosen role and projects, the group's current user roles,
          // the group and false. The "Role assigned." message, shown for 2000, appears only when
          // it returns true, while the commit and refresh below happen either way.
          if (UserRoleImpl.createRoleWithCheck(r, projects, ((UserGroupImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("ug")), "UserGroup")).getUserRoles(((Entity) getTemplateParameters().get("ug"))), ((Entity) getTemplateParameters().get("ug")), false)) {
            Widget.addCommandResponseSafe(EditGroupRoles_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditGroupRoles_HtmlTemplateComponent.this, "Role assigned.", 2000));
          }
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          Widget.addCommandResponseSafe(EditGroupRoles_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGroupRoles_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Linear scan using EntityOperations.equals; an empty role list gives false.
   */
  private static boolean containsRole(Iterable<Entity> roles, Entity ur) {
    for (Entity role : roles) {
      if (EntityOperations.equals(role, ur)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reuses the previous render's child of this name when there is a current component, else
   * creates one. In every case the passed parameters replace the component's parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditGroupRoles_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditGroupRoles_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
