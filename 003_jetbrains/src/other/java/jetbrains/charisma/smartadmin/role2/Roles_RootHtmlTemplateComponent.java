/*
 * Renders the "Roles" administration panel as HTML: a titled panel that shows either an
 * empty-state message or a table of every Role entity sorted by name. The create, edit and delete
 * links appear only when the current user holds CREATE_ROLE, UPDATE_ROLE or DELETE_ROLE.
 * renderTemplate stripes the table rows through the shared template variable "odd", which
 * initTemplateVariables seeds and isOdd flips once per row. Delete links come back as the
 * "methodCall_delete" event, which initEventHandlers sends to delete. delete checks permission
 * again, removes the entity, commits and queues a refresh of this component. delete and isOdd run
 * under the executor from createExecutor and open their own transaction only when the thread is
 * not already in that executor's session.
 */
package jetbrains.charisma.smartadmin.role2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.RoleImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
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
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose default template name is "Roles"; the constructors differ only in
 * whether a controller, a parent component and initial parameters are passed to the superclass.
 */
public class Roles_RootHtmlTemplateComponent extends TemplateComponent {

  public Roles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Roles_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Roles_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors fix the template name to "Roles" and pass neither a controller nor a
   * parent, which makes a top-level instance.
   */
  public Roles_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Roles", templateParameters);
  }

  public Roles_RootHtmlTemplateComponent() {
    super(null, null, "Roles");
  }

  /**
   * Registers the two server events the rendered page can raise, each under a path built by
   * getEventPath from the method name.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {


      public void handle() {
        // The role to delete arrives as the event parameter "__param__r", converted to an Entity
        // before delete is called.
        Roles_RootHtmlTemplateComponent.this.delete(ControllerOperations.getEventParameter("__param__r", Entity.class));
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {


      public void handle() {
        // Its return value is discarded, so this event only flips the "odd" variable.
        Roles_RootHtmlTemplateComponent.this.isOdd();
      }
    });


  }

  /**
   * delete and isOdd both read this executor field, so it must be set before either of them runs.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Seeds the stripe flag with true. isOdd flips it before each row is written, so row 1 reads
   * false and gets no class, and row 2 reads true and gets class "odd".
   */
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // Works out the panel element id from the "id" parameter and the labeled name of "rolesPanel".
    // It then records that id as the element a refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rolesPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, no panel markup is written by this method.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("rolesPanel"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("rolesPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Roles</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Runs a query over all Role entities only to decide between the empty-state branch and the
    // table branch.
    if (QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "Role", new QueryTree.GetAll()))) {
      builderContext.appendIndent();
      builderContext.append("No roles. ");
      builderContext.appendNewLine();
      // Resolves the current user's persistent User object and asks it about CREATE_ROLE. The same
      // lookup is repeated for each permission check below.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject1"));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject1"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        // The create link points at the EditRole template with no name value, unlike the per-row
        // edit link, which passes the role's name.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name")));
        builderContext.append("\">create new role</a>");
        builderContext.appendNewLine();
      } else {
        // This text continues the "No roles." sentence for users without CREATE_ROLE.
        builderContext.appendIndent();
        builderContext.append("And you have no rights to create new one.");
        builderContext.appendNewLine();
      }
    } else {
      // With roles present, the create link is optional, but the table below is written whether or
      // not the user holds CREATE_ROLE.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ROLE, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewRole2"));
        builderContext.append("\"");
        jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewRole2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name")));
        builderContext.append("\">Create new role</a>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // There are four columns. Name takes 20%, Description and Permissions share the spanned
      // group, and the action column takes 10%.
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col span=\"2\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name <span class=\"light\">(");
      // The total in the header comes from its own size query over all roles, separate from the
      // sorted query that lists the rows.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Role", new QueryTree.GetAll()))));
      builderContext.append(" total)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Permissions</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>&nbsp;</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Sorts roles with a comparator over the "name" property. A role whose name reads as missing
      // is compared as "<no role>".
      for (Entity r : SortOperations.sort("Role", "name", null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {

        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
        }
      }), true)) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // Each isOdd call flips the shared flag, so it must run exactly once per row. Any extra
        // call during rendering would shift the striping of every row after it.
        if (((Roles_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // For UPDATE_ROLE, the name becomes an edit link. The p0 attribute carries the role
        // converted to a string by typeConvertManager. Passing r to checkId keeps each row's id
        // distinct, and the href opens EditRole with the role's name as a query parameter.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ROLE, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editRole"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editRole"), r)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The description is stored as a blob, read back as a string and HTML-escaped before
        // output.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.getBlobAsString(r, "description")));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The RoleImpl helper for r builds this cell's text, and the text is appended as that
        // helper returns it.
        builderContext.append(((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).getPermissionsAsString(r));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td align=\"right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // For DELETE_ROLE, a Delete link is written whose href does nothing by itself. The cn
        // attribute names the action, and p0 carries the row's role in the same string form as the
        // edit link.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_ROLE, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteRole"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteRole"), r)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("&nbsp;");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // Closes the panel-content and outer panel divs, undoing the two indent increases made after
    // they opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Handles the delete event for role r. It checks DELETE_ROLE, removes r, commits, then queues a
   * refresh of this component's element.
   */
  public void delete(final Entity r) {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    // Reuses the thread's current session when it is the executor's own session. Otherwise it
    // opens a new one with prolog, and only then does this method own start, error handling and
    // epilog.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The permission is evaluated again here at event time, with "You can't delete this role."
      // as the denial message, so a request sent without the link on the page still goes through
      // the check.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_ROLE, CurrentUserResidence.getResident());
        }
      }, "You can't delete this role.");
      EntityOperations.remove(r);
      // The removal is committed before the refresh response is queued, so the refresh is queued
      // only after a successful commit.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (final Throwable ex) {
      // When this method owns the transaction, the executor handles the failure and
      // DoNothingException ends the event. When it joined an outer session, the error is rethrown,
      // wrapped if it is checked, so the outer owner deals with it.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs only for a session this call opened through prolog; a joined outer session is
      // left open.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Flips the "odd" template variable and returns its new value, inside the same join-or-open
   * transaction pattern as delete.
   */
  public Boolean isOdd() {
    final ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    final boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Requires "odd" to be present already, as initTemplateVariables ensures. A missing value
      // would fail when the null Boolean is unboxed for negation. Starting from true, successive
      // calls return false, true, false and so on.
      getTemplateVariables().put("odd", !((Boolean) getTemplateVariables().get("odd")));
      return ((Boolean) getTemplateVariables().get("odd"));
    } catch (final Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * When a controller drives this component, it starts from a new empty parameter map. Otherwise
   * the superclass supplies the parameters.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Factory used during rendering. Under an existing component, it reuses the previous child with
   * this template name or creates one with that parent. At top level it creates a default "Roles"
   * instance. In every case it then sets templateParameters on the returned component, replacing
   * any it held.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Roles_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Roles_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
