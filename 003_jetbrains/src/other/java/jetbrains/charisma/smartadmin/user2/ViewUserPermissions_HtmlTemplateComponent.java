/*
 * Renders a read-only HTML panel listing every permission the entity in template parameter "u"
 * holds, whether it comes from its own user roles or from the roles of its groups. Before
 * rendering, getPermissions builds a map from each Permission entity to a
 * PermissionGroupRoleProject record that collects the groups, roles and projects granting it.
 * doBeforeRender stores that map as template variable "permissions", and renderTemplate reads it
 * back to emit one sorted table row per permission. The "odd" template variable is set at
 * initialization and flipped by each isOdd call, so rows alternate their class. When "u" is the
 * guest user, edit operations are flagged in red.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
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

@SuppressWarnings({"unchecked","RedundantCast"})
public class ViewUserPermissions_HtmlTemplateComponent extends TemplateComponent {
  // Each constructor forwards to TemplateComponent and passes null for whichever of controller or
  // parent it does not take.
  public ViewUserPermissions_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ViewUserPermissions_HtmlTemplateComponent(final TemplateComponent parentTemplateComponent, final String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ViewUserPermissions_HtmlTemplateComponent(final TemplateActionController templateActionController, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ViewUserPermissions_HtmlTemplateComponent(final TemplateActionController templateActionController, final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // The no-controller, no-parent constructors fix the template name to "ViewUserPermissions";
  // getTemplateComponent uses the no-argument one for a top-level component.
  public ViewUserPermissions_HtmlTemplateComponent(final Map<String, Object> templateParameters) {
    super(null, null, "ViewUserPermissions", templateParameters);
  }

  public ViewUserPermissions_HtmlTemplateComponent() {
    super(null, null, "ViewUserPermissions");
  }

  // Exposes getPermissions and isOdd as events under their event paths; firing the isOdd event
  // flips the shared "odd" variable just as rendering a row does.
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

  // getPermissions and isOdd read this executor to decide whether to join the thread's current
  // session or open their own.
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  // Computes the permission map once per render, so the three reads of "permissions" in
  // renderTemplate share one result instead of querying the store three times.
  protected void doBeforeRender(final TBuilderContext builderContext) {
    getTemplateVariables().put("permissions", getPermissions());

  }

  // Seeds the row-stripe flag; every isOdd call must find a Boolean here. Trace: true, first row
  // flips it to false (no class), second row flips it to true (class "odd").
  protected void initTemplateVariables(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    getTemplateVariables().put("odd", true);

  }

  // The id falls back to the labeled input name "viewUserPermissions"; if tryRenderHidden handles
  // the component, nothing else is written.
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewUserPermissions")});
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;

    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viewUserPermissions"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before it goes into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viewUserPermissions"))));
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
    builderContext.append("<p class=\"info\">This tab shows read-only view of user permissions. User gets permissions per group or per own roles.</p>");
    builderContext.appendNewLine();

    // The warning appears only when "u" equals the guest user and at least one collected
    // permission has an operation that OperationImpl.isEditOperation reports as an edit operation.
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), UserService.getGuest()) && Sequence.fromIterable((((Map<Entity, PermissionGroupRoleProject>) ((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("permissions")).values())).where(new IWhereFilter<PermissionGroupRoleProject>() {
      public boolean accept(PermissionGroupRoleProject it) {
        return ((OperationImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it.permission, "operation"), "Operation")).isEditOperation(AssociationSemantics.<Entity>getToOne(it.permission, "operation"));
      }
    }).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"info importantInfo\">Current user is guest and has some edit permissions (highlighted)!</p>");
      builderContext.appendNewLine();

    }

    // An empty map skips the whole table and renders the "no permissions" paragraph in the else
    // branch instead.
    if (MapSequence.fromMap((Map<Entity, PermissionGroupRoleProject>)((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("permissions")).isNotEmpty()) {
      builderContext.appendIndent();
      builderContext.append("<a></a>");
      builderContext.appendNewLine();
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
      builderContext.append("<th>Groups</th>");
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
      // Rows are ordered by the permission's persistentClass string, with ties broken by its
      // operation's ordinal; for two permissions of the same class with ordinals 2 and 1, the
      // ordinal-1 row comes first.
      for(PermissionGroupRoleProject p : Sequence.fromIterable((((Map<Entity, PermissionGroupRoleProject>)((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("permissions")).values())).sort(new ISelector<PermissionGroupRoleProject, Comparable<?>>() {
        public Comparable<?> select(PermissionGroupRoleProject it) {
          return (String) PrimitiveAssociationSemantics.get(it.permission, "persistentClass", null);
        }
      }, true).alsoSort(new ISelector<PermissionGroupRoleProject, Comparable<?>>() {
        public Comparable<?> select(PermissionGroupRoleProject it) {
          return (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(it.permission, "operation"), "ordinal", Integer.class, null);
        }
      }, true)) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        // isOdd toggles state on each call, so it is called exactly once per row; an extra call
        // would break the alternation.
        if (((ViewUserPermissions_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append(" class=\"odd\"");

        }
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // This is the same guest-and-edit test as the banner, applied per row; matching rows get a
        // red cell with an explanatory title, and other rows get a plain cell with the same
        // escaped visible name.
        if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("u"), UserService.getGuest()) && ((OperationImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(p.permission, "operation"), "Operation")).isEditOperation(AssociationSemantics.<Entity>getToOne(p.permission, "operation"))) {
          builderContext.appendIndent();
          builderContext.append("<td style=\"background-color: red\" title=\"Edit operation for guest user!\">");
          builderContext.append(HtmlStringUtil.html(((PermissionImpl) DnqUtils.getPersistentClassInstance(p.permission, "Permission")).getVisibleName(p.permission)));
          builderContext.append("</td>");
          builderContext.appendNewLine();

        } else {
          builderContext.appendIndent();
          builderContext.append("<td>");
          builderContext.append(HtmlStringUtil.html(((PermissionImpl) DnqUtils.getPersistentClassInstance(p.permission, "Permission")).getVisibleName(p.permission)));
          builderContext.append("</td>");
          builderContext.appendNewLine();

        }

        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // An empty group set means every grant of this permission came through the user's own
        // roles, because only the group pass in getPermissions adds groups.
        if (QueryOperations.isEmpty(p.groups)) {
          builderContext.appendIndent();
          builderContext.append("Own role");
          builderContext.appendNewLine();

        } else {
          // Groups are sorted by name; a missing name falls back to "All Users", and the link, the
          // label and the sort key all use that same fallback.
          for(Entity g : SortOperations.sort("UserGroup", "name", p.groups, SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
            }
          }), true)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // Links to the EditGroup template, passing the group name as the "name" query
            // parameter converted through the typeConvertManager bean.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users")));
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
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Roles are always listed, sorted by name; a missing name shows as "<no role>" in the
        // sort, the link and the label.
        for(Entity r : SortOperations.sort("Role", "name", p.roles, SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
          public Comparable select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no role>");
          }
        }), true)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditRole", "name", new QueryParameter("name", (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>")));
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
        // When any contributing user role had no projects, the cell shows only "All Projects",
        // even if other roles added specific projects to p.projects.
        if (p.allProjects) {
          builderContext.appendIndent();
          builderContext.append("<i>All Projects</i>");
          builderContext.appendNewLine();

        } else {
          for(Entity pr : SortOperations.sort("Project", "name", p.projects, SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
            public Comparable select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>");
            }
          }), true)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The link is keyed by the project's shortName (null fallback), while the visible
            // label and sort key use its name with "<undefined>" as the fallback.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get(pr, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(pr, "name", String.class, "<undefined>")));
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

      // An empty row is written after the data rows, before tbody closes.
      builderContext.appendIndent();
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

    } else {
      builderContext.appendIndent();
      builderContext.append("<p>The user has no permissions.</p>");
      builderContext.appendNewLine();

    }
    // These closing tags match the jt-panel-content and jt-panel divs opened at the top, in
    // reverse order; the indent decreases mirror the increases made when they were opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // The panel has no inputs, so there are no bindings to populate.
  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  // Builds a fresh map on each call, so callers outside doBeforeRender pay for a full re-query.
  public Map<Entity, PermissionGroupRoleProject> getPermissions() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean executeHere = true;

    // If the thread already holds this executor's session, the query runs inside it and prolog,
    // start and epilog are skipped; otherwise prolog opens a session and start begins work in it.
    if (session != null && session == transactionExecutor.getSession()) {
      executeHere = false;

    } else {
      session = transactionExecutor.prolog();

    }
    try {
      if (executeHere) {
        transactionExecutor.start();

      }

      // Keys are Permission entities, so a permission granted by several roles or groups merges
      // into one record instead of producing duplicate rows.
      Map<Entity, PermissionGroupRoleProject> res = MapSequence.fromMap(new HashMap<Entity, PermissionGroupRoleProject>());
      // First pass: the user's own UserRole links, each naming a role whose permissions are all
      // granted.
      for (Entity ur : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany((Entity) getTemplateParameters().get("u"), "userRoles"))) {
        for (Entity p : new StaticTypedIterableDecorator("Permission", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(ur, "role"), "permissions"))) {
          PermissionGroupRoleProject r = MapSequence.fromMap(res).get(p);
          if (r == null) {
            r = new PermissionGroupRoleProject(p);
            MapSequence.fromMap(res).put(p, r);

          }
          // Roles go into a set, so the same role seen twice is recorded once.
          SetSequence.fromSet(r.roles).addElement(AssociationSemantics.<Entity>getToOne(ur, "role"));
          // A UserRole with no projects grants the permission everywhere; the flag, once true, is
          // never reset. Example: role A with no projects and role B with project X both granting
          // one permission give allProjects true and projects {X}.
          if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects")))) {
            r.allProjects = true;

          } else {
            SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects"))));

          }

        }

      }
      // Second pass: the same collection over the roles of every group returned by
      // UserImpl.getUserGroups, additionally recording the group itself.
      for (Entity g : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("u"), "User")).getUserGroups((Entity) getTemplateParameters().get("u")))) {
        for (Entity ur : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.<Entity>getToMany(g, "groupRoles"))) {
          for (Entity p : new StaticTypedIterableDecorator("Permission", AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(ur, "role"), "permissions"))) {
            PermissionGroupRoleProject r = MapSequence.fromMap(res).get(p);
            if (r == null) {
              r = new PermissionGroupRoleProject(p);
              MapSequence.fromMap(res).put(p, r);

            }
            SetSequence.fromSet(r.groups).addElement(g);
            SetSequence.fromSet(r.roles).addElement(AssociationSemantics.<Entity>getToOne(ur, "role"));
            if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects")))) {
              r.allProjects = true;

            } else {
              SetSequence.fromSet(r.projects).addSequence(Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.<Entity>getToMany(ur, "projects"))));

            }

          }

        }

      }
      return res;
    } catch (final Throwable ex) {
      if (executeHere) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();

      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;

      } else {
        throw new RuntimeException(ex);

      }
    } finally {
      // Only a session opened by prolog in this call is closed here; a joined session is left for
      // its owner.
      if (executeHere) {
        transactionExecutor.epilog(session);

      }

    }
  }

  // Flips "odd" and returns the new value, using the same join-or-open session pattern as
  // getPermissions; it relies on initTemplateVariables having stored a Boolean under "odd".
  public Boolean isOdd() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean executeHere = true;

    if (session != null && session == transactionExecutor.getSession()) {
      executeHere = false;

    } else {
      session = transactionExecutor.prolog();

    }
    try {
      if (executeHere) {
        transactionExecutor.start();

      }

      // The flip happens before the read, so the first call after initialization returns false.
      getTemplateVariables().put("odd", !(Boolean) getTemplateVariables().get("odd"));
      return (Boolean) getTemplateVariables().get("odd");
    } catch (final Throwable ex) {
      if (executeHere) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();

      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;

      } else {
        throw new RuntimeException(ex);

      }
    } finally {
      if (executeHere) {
        transactionExecutor.epilog(session);

      }

    }
  }

  // Reuses the previously built child component with this template name when one exists, else
  // creates a new child under the current component; with no current component a top-level
  // component named "ViewUserPermissions" is made. Either way the given parameters replace the old
  // ones.
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();

    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ViewUserPermissions_HtmlTemplateComponent(currentTemplateComponent, templateName);

      }

    } else {
      templateComponent = new ViewUserPermissions_HtmlTemplateComponent();

    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
