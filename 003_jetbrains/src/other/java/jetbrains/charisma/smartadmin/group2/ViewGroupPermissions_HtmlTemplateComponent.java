/*
 * Renders a read-only HTML panel that lists the permissions a user group holds through its role
 * assignments. getPermissions walks the group passed as the "ug" template parameter and builds one
 * PermissionRoleProject per distinct permission, merging the roles that grant it and the projects
 * it applies to. renderTemplate calls getPermissions twice, once to choose between the table and
 * the empty message and once to iterate rows sorted by visible permission name. For each row it
 * calls isOdd, which flips the "odd" template variable seeded by initTemplateVariables, so row
 * striping depends on the order of those calls. Both getPermissions and isOdd wrap their work in
 * the executor's transaction handling.
 */
package jetbrains.charisma.smartadmin.group2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ViewGroupPermissions_HtmlTemplateComponent extends TemplateComponent {
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ViewGroupPermissions_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Used when there is no controller or parent; the template name is fixed to
   * "ViewGroupPermissions", the same name getTemplateComponent relies on when it falls back to the
   * no-argument constructor.
   */
  public ViewGroupPermissions_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ViewGroupPermissions", templateParameters);
  }
  public ViewGroupPermissions_HtmlTemplateComponent() {
    super(null, null, "ViewGroupPermissions");
  }

  /**
   * Registers getPermissions and isOdd under event paths built from "methodCall_getPermissions"
   * and "methodCall_isOdd". The handlers call the methods and drop the results, so any effect
   * comes from side effects, such as isOdd flipping the striping flag.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getPermissions")) {
      public void handle() {
        getPermissions();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      public void handle() {
        isOdd();
      }
    });
  }

  /**
   * getPermissions and isOdd read this executor to decide whether to open a transaction of their
   * own, so it must be set before either of them runs.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
    
  }

  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    
    // Seeds the striping flag with true. Each isOdd call flips the flag before returning it, so
    // the first row gets false and no class, the second gets true and class "odd", and so on.
    getTemplateVariables().put("odd", true);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is computed before any markup because it serves as both the refresh target and the
    // key for the hidden-render check.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewGroupPermissions")});
    
    setRefreshElementId(id);
    
    // When tryRenderHidden returns true, nothing below is emitted for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return ;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewGroupPermissions"));
    builderContext.append("\"");
    
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewGroupPermissions"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p class=\"info\">This tab shows read-only view of group permissions. Group gets permissions per its roles.</p>");
    builderContext.appendNewLine();
    // Choosing between the table and the "no permissions" message calls getPermissions, and the
    // row loop calls it again. The map is therefore rebuilt from the entities twice in one render.
    if (MapSequence.fromMap(((ViewGroupPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPermissions()).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Permission</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Roles</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Projects</th>");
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
      // Rows come from the map values only, so there is one row per distinct permission entity.
      // They are ordered by the visible name from PermissionImpl, the same text that fills the
      // first cell.
      for (PermissionRoleProject p : Sequence.<PermissionRoleProject>fromIterable((Iterable<PermissionRoleProject>)MapSequence.fromMap(((ViewGroupPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPermissions()).values()).sort(new ISelector<PermissionRoleProject, Comparable<?>>() {
        public Comparable<?> select(PermissionRoleProject it) {
          return ((PermissionImpl) DnqUtils.getPersistentClassInstance(it.permission, "Permission")).getVisibleName(it.permission);
        }
      }, true)) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // isOdd is called once per row and changes state on every call, so calling it anywhere
        // else during rendering would shift the striping of later rows.
        if (((ViewGroupPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");
        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html(((PermissionImpl) DnqUtils.getPersistentClassInstance(p.permission, "Permission")).getVisibleName(p.permission)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each role is shown once, ordered by name. A role with no name sorts and displays as "<no
        // role>", and that same text is used in its EditRole link.
        for (Entity r : SortOperations.sort("Role", "name", p.roles, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
          }
        }), true)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          // The role link goes to the EditRole template with the role name as its "name" query
          // parameter. The value is converted by the "typeConvertManager" bean and HTML-escaped.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", (String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
          builderContext.append("</a>");
          builderContext.appendNewLine();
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
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // allProjects wins over any collected projects. For example, if one assignment grants a
        // permission in project X and another grants it with no projects, the flag is true and the
        // cell shows only "All Projects", even though projects still holds X.
        if (p.allProjects) {
          builderContext.appendIndent();
          builderContext.append("<i>All Projects</i>");
          builderContext.appendNewLine();
        } else
        {
          // Projects are ordered by name, and a project without a name sorts and displays as
          // "<undefined>".
          for (Entity pr : SortOperations.sort("Project", "name", p.projects, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
            }
          }), true)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The link identifies the project by its shortName, with null as the default, while
            // the visible text uses the project's name. A project missing a shortName therefore
            // still gets a link, but with a null parameter value.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String)PrimitiveAssociationSemantics.get(pr, "shortName", String.class, null), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(pr, "name", String.class, "<undefined>")));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("&nbsp;");
            builderContext.appendNewLine();
          }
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
      builderContext.appendIndent();
      // An empty row is appended after the last permission row, inside the tbody.
      builderContext.append("<tr></tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    } else
    {
      builderContext.appendIndent();
      builderContext.append("<p>The group has no permissions.</p>");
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
  }

  /**
   * Empty because the panel renders no inputs, so there are no bindings to populate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    
  }

  /**
   * Builds a map from each permission entity to the roles that grant it and the projects where
   * they apply. It follows the group's groupRoles assignments, then each assignment's role and
   * that role's permissions. A group with no assignments yields an empty map, which renderTemplate
   * turns into the "no permissions" message.
   */
  public Map<Entity, PermissionRoleProject> getPermissions() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    // A transaction is opened only when the thread has no session or its session differs from the
    // executor's. Otherwise the method runs inside the caller's transaction, and prolog, start and
    // epilog are all skipped.
    useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
        
      }
      Map<Entity, PermissionRoleProject> res = MapSequence.fromMap(new HashMap<Entity, PermissionRoleProject>());
      // The "ug" template parameter must hold the group entity; it is cast without a check.
      for (Entity ur : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany((Entity)getTemplateParameters().get("ug"), "groupRoles"))) {
        for (Entity p : new StaticTypedIterableDecorator("Permission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"))) {
          // Keying by permission merges duplicates. When two assignments grant the same
          // permission, both update one PermissionRoleProject instead of creating two rows.
          PermissionRoleProject r = (PermissionRoleProject)MapSequence.fromMap(res).get(p);
          if (r == null) {
            r = new PermissionRoleProject(p);
            MapSequence.fromMap(res).put(p, r);
          }
          // Roles are added to a set, so a role that appears in several assignments is listed once
          // for the permission.
          SetSequence.fromSet(r.roles).addElement(AssociationSemantics.getToOne(ur, "role"));
          // a role assignment without projects grants the permission in all projects
          if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects")))) {
            r.allProjects = true;
          } else
          {
            // Project sets from separate assignments accumulate, so a permission granted through
            // two project-limited assignments lists the union of their projects.
            SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(ur, "projects"))));
          }
        }
      }
      return res;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only for a transaction this call opened, using the session returned by prolog,
      // on success and on failure alike.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Used by renderTemplate once per row for striping, so each call both changes the flag and
   * returns its new value. The transaction handling matches getPermissions, even though only
   * template variables are touched.
   */
  public Boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    useExec = tran == null || tran != exec.getSession();
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
        
      }
      // toggles the row striping flag and returns its new value
      getTemplateVariables().put("odd", !((Boolean)getTemplateVariables().get("odd")));
      return (Boolean)getTemplateVariables().get("odd");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reuses the child component saved under templateName from an earlier render when one exists, so
   * its state carries over. Otherwise it creates a child of the current component, or a standalone
   * instance when nothing is being rendered. In every case the given parameters replace the
   * component's template parameters.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ViewGroupPermissions_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ViewGroupPermissions_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
