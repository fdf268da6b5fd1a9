/*
 * Renders the projects panel as HTML and reacts to its create-project clicks. onEnter loads the
 * projects the current user may read, including ones still being imported, into the template
 * variables and caches their count. renderTemplate reads those variables to choose between an
 * empty-state block and a name-sorted table, and checks the user's create and admin permissions to
 * decide which links to emit. Both click widgets and a method-call event path lead to
 * createNewProject, which queues a redirect to the project creation template. Row striping uses
 * the shared "odd" variable, which initTemplateVariables sets and isOdd flips once per rendered
 * row.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component for the template named "Projects". The two constructors without a parent or
 * controller use that name; the others take the name from the caller.
 */
public class Projects_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: no action controller, so initTemplateParameters falls back to the superclass.
   */
  public Projects_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form driven by an action controller, so initTemplateParameters starts from an empty
   * map.
   */
  public Projects_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Projects", templateParameters);
  }

  public Projects_RootHtmlTemplateComponent() {
    super(null, null, "Projects");
  }

  @Override
  protected void initEventHandlers() {
    // Two click widgets exist because the empty-state block and the table block each emit their
    // own create link with a distinct id; both run the same action.
    this.addEventHandler(new TemplateEventHandler(getWidget("createNewProject1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Projects_RootHtmlTemplateComponent.this.createNewProject();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("createNewProject2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Projects_RootHtmlTemplateComponent.this.createNewProject();
      }
    }));
    // The same action is also reachable through a named method-call event path, not only through
    // the widget clicks.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_createNewProject")) {
      @Override
      public void handle() {
        Projects_RootHtmlTemplateComponent.this.createNewProject();
      }
    });
    // isOdd is exposed as an event too; calling it flips the shared parity flag, which shifts the
    // stripe of the next row rendered.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_isOdd")) {
      @Override
      public void handle() {
        Projects_RootHtmlTemplateComponent.this.isOdd();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // createNewProject and isOdd both read this field, so it must be set before either runs; each
    // request gets its own transaction executor.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Starts the parity at true. isOdd flips the flag before returning it, so the first table row
    // gets false and no "odd" class, the second gets "odd", and so on.
    getTemplateVariables().put("odd", true);
  }

  @Override
  protected void onEnter() {
    // The resident user serves both as the persistent User instance and as the entity argument for
    // the readable-projects query, which also returns projects still being imported.
    getTemplateVariables().put("projects", ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjectsWithBeingImported(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident()));
    // Cached under "projectCount" so renderTemplate can test for zero and print the total without
    // counting again; renderTemplate casts the value to Integer.
    getTemplateVariables().put("projectCount", QueryOperations.getSize((Iterable) getTemplateVariables().get("projects")));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The panel's DOM id comes from its labeled input name; setRefreshElementId then targets this
    // div for refreshes.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsPanel")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing more is written for this panel.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Each widget element below is written the same way: cn with its ref path, the template
    // parameter attributes, then an id passed through checkId and HTML-escaped.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Projects</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A count of zero gives the empty-state block; any other count gives the link row plus the
    // table. Unboxing needs onEnter to have stored projectCount first.
    if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectCount")) == 0) {
      // Users who may create projects see the create link; everyone else gets only a plain
      // message.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject1"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject1"))));
        builderContext.append("\"");
        // javascript:void(0) keeps the browser from navigating, so the click reaches only the
        // createNewProject1 event handler.
        builderContext.append(" href=\"javascript:void(0)\">Create new project</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</p>");
        builderContext.appendNewLine();
        // Only application admins see the import link, and they see it only together with the
        // create link.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<p> or </p>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<p>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImport1"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImport1"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // Unlike the create link, the import link is a plain href to the import template with no
          // query parameters.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
          builderContext.append("\">import existing project from JIRA</a>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</p>");
          builderContext.appendNewLine();
        }
      } else {
        builderContext.appendIndent();
        builderContext.append("You have no rights to create new project.");
        builderContext.appendNewLine();
      }
    } else {
      // Uses the same permission logic as the empty state, but with the createNewProject2 and
      // jiraImport2 widgets so the two renderings never share ids.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Create new project</a>");
        builderContext.appendNewLine();
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append(" or ");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImport2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImport2"))));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "")));
          builderContext.append("\">import existing project from JIRA</a>");
          builderContext.appendNewLine();
        }
      }
      // The table is written whether or not the user may create projects.
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Five relative column widths, one for each header cell: Name, ID, Issues, Description and
      // Lead.
      builderContext.append("<col width=\"3*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"2*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"1*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"3*\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"3*\"/>");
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
      // The total is the count of all readable projects, the same figure that was tested against
      // zero above.
      builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectCount")));
      builderContext.append(" total)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">ID</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Issues</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">Description</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Lead</th>");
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
      // Rows are sorted by project name. The selector reads name with "<undefined>" as the
      // fallback, so a project without a name sorts as that string.
      for (Iterator iterator = SortOperations.sort("Project", "name", (Iterable) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projects"), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity p) {
          return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
        }
      }), true).iterator(); iterator.hasNext();) {
        Entity p = (Entity) iterator.next();
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd runs once per row and flips the shared flag. Starting from true, rows 1, 2 and 3
        // get the classes "", "odd" and "".
        if (((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The name links to the edit page when the user may update the project or the project is
        // still importing; otherwise it is plain escaped text.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(OperationImpl.UPDATE, p) || (Boolean) PrimitiveAssociationSemantics.get(p, "isImporting", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProject"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // p0 holds the project converted to a string by the typeConvertManager bean.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(p)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // checkId also receives the project, so the editProject link in each row can get its own
          // id.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProject"), p)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          // The edit URL passes the project's shortName as the shortName query parameter.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter("shortName", (String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>")));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The issue count links to the Issues template, with projectKey set to the project's
        // shortName.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        // Counts the project's issues after filtering them through IssueImpl.removeDrafts.
        builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(IssueImpl.removeDrafts(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(p, "issues"))))));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(p, "description", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The lead cell shows the leader's fullName, then the login in parentheses, linked to the
        // User template. "<no user>" is the fallback login in both the URL and the visible text.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "fullName", String.class, null)));
        builderContext.append(" (<a");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("userLogin", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(p, "leader"), "login", String.class, "<no user>")));
        builderContext.append("</a>)</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      // These closing tags undo the indent increases for tbody and then table, in reverse order of
      // opening.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // These closing tags pair with the content div and the outer panel div; both branches of the
    // projectCount test reach them.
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
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Runs the redirect inside a transaction. If the thread already holds this executor's session it
   * joins that session; otherwise it opens one with prolog and start and closes it with epilog in
   * finally.
   */
  private void createNewProject() {
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    // A missing thread session, or one that belongs to a different executor session, means this
    // call must own its transaction.
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // checkLicense runs first, so when it throws, no redirect response is queued.
      ProjectImpl.checkLicense(null);
      // The click only answers with a redirect command to the CreateProject template; no project
      // is created here.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("CreateProject", "")));
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException is thrown in its place. A joining caller instead gets the original
      // exception, wrapped only if it is checked.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only a session that this call opened.
      if (useExecutor) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  // Flips the row parity flag and returns its new value.
  public Boolean isOdd() {
    // Uses the same join-or-own transaction pattern as createNewProject.
    ITransactionExecutor transactionExecutor = this.executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transactionSession == null || transactionSession != transactionExecutor.getSession()) {
      transactionSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Unboxing needs "odd" to be in the template variables already. Example: a stored true is
      // replaced by false, and false is returned.
      getTemplateVariables().put("odd", !(Boolean) getTemplateVariables().get("odd"));
      return (Boolean) getTemplateVariables().get("odd");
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
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // With an action controller, parameters start as an empty StringHashMap; without one, the
    // superclass supplies them.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<>();
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Under a current component, this returns the child that getOldChildTemplateComponent finds for
   * the name, or else builds a new child. With no current component it builds a root using the
   * default "Projects" name. In every case the given parameters are set on the returned component.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Projects_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Projects_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
