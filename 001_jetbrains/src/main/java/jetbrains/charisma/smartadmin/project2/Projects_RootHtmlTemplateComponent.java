/*
 * Renders the root projects page as a single HTML panel whose layout depends on how many projects
 * the current user can read. With none, the panel shows a welcome block with create and import
 * hints and may add a language dialog. Otherwise it shows a project table with an archive toggle
 * per row and a confirmation dialog child. Before each render the fields holding readable
 * projects, updatable projects, counts and job-locked projects are reloaded, and renderTemplate
 * and the event handlers read those fields. Between onEnter and onDestroy a listener on Project
 * entities refreshes the panel whenever a project is added or removed.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.installation.ChangeLanguageDialog_HtmlTemplateComponent;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.ProjectDecorators;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * The page component is named "Projects". Its fields are filled by onEnter and by the
 * before-render handler, and renderTemplate reads them, so any new field used while rendering has
 * to be loaded in one of those two places.
 */
public class Projects_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Size of projects, which includes archived projects. Zero selects the welcome layout in both
   * renderTemplate and doBuildComponentTree, so the two methods build the same child set.
   */
  private int projectCount;
  /**
   * Number of entries in projects whose archived flag is TRUE. Zero selects the table header that
   * shows only the total count.
   */
  private int archivedProjectsCount;
  /**
   * Projects the current user can read, as returned by getProjectsWithHidden with READ_PROJECT.
   * The table rows, both counts and the job-lock scan all start from this value.
   */
  private Iterable<Entity> projects;
  /**
   * Projects the current user can update. Only these rows get a clickable archive toggle, and the
   * show-archived checkbox is rendered only when this is not empty.
   */
  private Iterable<Entity> updatableProjects;
  /**
   * User captured in onEnter. The project queries use this value, while the permission checks in
   * doHasAccess and renderTemplate read the resident user again each time.
   */
  private Entity currentUser;
  /**
   * Row parity flag that isOdd flips on every call. The before-render handler resets it to true so
   * that parity starts over on each render.
   */
  private Boolean odd;
  /**
   * Projects with an unfinished user-action job. These rows lose both their edit link and their
   * archive link. The set is created in initTemplateProperties and is cleared and refilled before
   * every render.
   */
  private Set<Entity> notAccessibleProjects;
  /**
   * Held so that onDestroy can pass the exact instance that onEnter registered to removeListener.
   */
  private EntityAdapter<Entity> projectsListener;
  /**
   * Localized text loaded once in onEnter and used as the alt and title of the flag image on
   * archived rows.
   */
  private String undoArchiveMessage;

  /**
   * The constructors differ only in whether a parent component, an action controller, or neither
   * is supplied. The ones without a template name use "Projects".
   */
  public Projects_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Projects_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Projects_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when no parent or controller exists. The name "Projects" matches the URI that the
   * redirects in this class build.
   */
  public Projects_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Projects", templateParameters);
  }

  public Projects_RootHtmlTemplateComponent() {
    super(null, null, "Projects");
  }

  @Override
  protected void initEventHandlers() {
    // Order matters here: updateAccessibleProjects must run before calculateNotAccessibleProjects,
    // because the latter walks the projects field that the former replaces.
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        updateAccessibleProjects();
        // Resetting to true means the first isOdd call during this render returns false.
        odd = true;
        calculateNotAccessibleProjects();
      }
    };
    // The first create link appears only in the empty-state layout and the second only in the
    // table toolbar, and both lead to the same action.
    addEventHandler(new TemplateEventHandler(getWidget("createNewProject1").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        createNewProject();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createNewProject2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        createNewProject();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("projectArchived").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Parameter 0 is the project entity that the row's link carries in its p0 attribute,
        // converted back from its string form.
        Entity selectedProject = HtmlComponentUtil.<Entity>getParameter(0, Entity.class);
        // Ignores the click if the user cannot update the project or a job is still running for
        // it. This repeats the render-time condition, so a click from an outdated page has no
        // effect.
        if (!(QueryOperations.contains(getUpdatableProjects(), selectedProject)) || ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(selectedProject)) {
          return;
        }
        // The project's current archived flag decides the direction: false leads to archiving,
        // true leads to unarchiving.
        if (!((Boolean) PrimitiveAssociationSemantics.get(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", Boolean.class, null))) {
          // archive
          List<Entity> agilesWithSelectedProject = Sequence.fromIterable(QueryOperations.take(Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(it, "projects")).contains(HtmlComponentUtil.<Entity>getParameter(0, Entity.class)) && !QueryOperations.isEmpty(Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(it, "projects")).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity project) {
                  return !(EntityOperations.equals(project, HtmlComponentUtil.<Entity>getParameter(0, Entity.class))) && !((Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null));
                }
              }));
            }
          }), 3)).toListSequence();
          // If any board qualifies, the page does not archive directly and the confirmation dialog
          // takes over with the selected project and the list of boards.
          if (!(QueryOperations.isEmpty(agilesWithSelectedProject))) {
            // show dialog with additional information
            ConfirmProjectArhiving_HtmlTemplateComponent confirmProjectArhiving_HtmlTemplateComponent = (ConfirmProjectArhiving_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Projects_RootHtmlTemplateComponent.this).get("ConfirmProjectArhiving");
            confirmProjectArhiving_HtmlTemplateComponent.show(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), agilesWithSelectedProject);
          } else {
            // no agiles, we can proceed.
            PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", true, Boolean.class);
            Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Projects_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Projects_TemplateController.Project_archived")));
            DnqUtils.getCurrentTransientSession().flush();
            Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
          }
        } else {
          // unarchive
          PrimitiveAssociationSemantics.set(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "archived", false, Boolean.class);
          Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Projects_RootHtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Projects_TemplateController.Project_unarchived")));
          DnqUtils.getCurrentTransientSession().flush();
          Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("showArchived").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // The checkbox state lives in the URL, so a click redirects to this page with the current
      // parameter negated. Example: showArchived false produces a redirect with showArchived=true.
      public void invoke() {
        Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Projects_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[]{new QueryParameter("showArchived", !((Boolean) Projects_RootHtmlTemplateComponent.this.getTemplateParameters().get("showArchived")), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      }
    }));
    // This is a server method call, not a widget click. The JavaScript emitted in the welcome
    // layout calls it by this event path.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showWelcomeMessage")) {
      public void handle() {
        showWelcomeMessage();
      }
    });
  }

  protected void initTemplateProperties() {
    // The set must exist before calculateNotAccessibleProjects clears it and before renderTemplate
    // checks membership in it.
    notAccessibleProjects = SetSequence.fromSet(new HashSet<Entity>());
  }

  protected void onEnter() {
    // Both parameters are later cast to Boolean and unboxed in conditions, so a null value would
    // throw. Defaulting them to false here prevents that.
    if (getTemplateParameters().get("suggestLanguageChange") == null) {
      getTemplateParameters().put("suggestLanguageChange", false);
    }
    if (getTemplateParameters().get("showArchived") == null) {
      getTemplateParameters().put("showArchived", false);
    }
    // The user is fixed for the component's lifetime. getAccessibleProjects and
    // getUpdatableProjects query on this user's behalf.
    currentUser = CurrentUserResidence.getResident();
    // Loads the counts once on entry. The before-render handler reloads them before each render
    // anyway.
    updateAccessibleProjects();
    // Any Project entity that is added or removed queues a refresh of this panel, so the table and
    // counts follow changes made elsewhere.
    projectsListener = new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity added) {
        Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
      }
      @Override
      public void removedAsync(Entity removed) {
        Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Project", projectsListener);
    // Loaded once here and not per row, because renderTemplate uses it in up to two places for
    // every archived row.
    undoArchiveMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Projects.Undo_Archive");
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Project", projectsListener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected Map<String, Object> initTemplateParameters() {
    // When an action controller is present, the two page parameters arrive as strings and are
    // converted to Boolean through the type converter. Otherwise the superclass supplies the map.
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      // If conversion yields null for a missing parameter, onEnter later replaces it with false.
      MapSequence.fromMap(rootMap).put("suggestLanguageChange", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("suggestLanguageChange"), boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("showArchived", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("showArchived"), boolean.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    // The page title is a localized pattern whose {0} is the HTML-escaped application name from
    // the central manager.
    MapSequence.fromMap(templateParameters).put("title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Projects.Projects_|_{0}", builderContext, HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())));
  }

  public boolean doHasAccess(TBuilderContext builderContext) {
    // Opening the page requires READ_PROJECT for the resident user. The empty state still needs
    // this permission, because it is not tied to any project.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_PROJECT, CurrentUserResidence.getResident());
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The panel's element id comes from the "id" parameter of the projectsPanel input name. It is
    // recorded as the refresh element, and tryRenderHidden may end the render early for that id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsPanel"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectsPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-panel__root-r\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    // The title falls back to the welcome message when the user can read no projects, including
    // archived ones.
    builderContext.append((projectCount > 0 ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Projects.Projects", builderContext) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Projects.Welcome_to_YouTrack", builderContext)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Welcome layout. It runs only when projectCount is zero, which is the same test
    // doBuildComponentTree uses to create the language dialog child.
    if (projectCount == 0) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"no-projects\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Users with CREATE_PROJECT get the instruction list. Everyone else gets a single message
      // saying they have no projects and no rights to create one.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident())) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.To_start_working_you_need_to_create_new_project", builderContext);
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<ul>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Manually_create_new_project_{Create}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject1"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject1"))));
            builderContext.append("\"");
            // The href does nothing by itself. Navigation happens only through the click handler,
            // which runs createNewProject.
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Create", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        // The integration item is shown only to application administrators. Its link goes straight
        // to the JiraIntegration page, and no handler is involved.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          builderContext.append("<li>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<p>");
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Integrate_with_existing_JIRA_installation_and_import_project_{Integrate}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImport1"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImport1"))));
              builderContext.append("\"");
              builderContext.append(" href=\"");
              builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "", new QueryParameter[0])));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Integrate", builderContext);
              builderContext.append("</a>");
            }
          });
          builderContext.append("</p>");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<li>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<p>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Import_project_from_other_tracker_{Read more}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html("http://www.vendor.example/features/import.html"));
            builderContext.append("\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Read_more", builderContext);
            builderContext.append("</a>");
          }
        });
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ul>");
        builderContext.appendNewLine();
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.There_are_no_projects_and_you_have_no_rights_to_create_new_project", builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The language dialog is added only when the page was opened with suggestLanguageChange true
      // and the configuration reports the hosted mode.
      if ((Boolean) ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("suggestLanguageChange") && ConfigurationUtil.isYoutrackHosted()) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        // The dialog gets getRefresh as its refresh callback, which reloads the whole page after a
        // delay instead of re-rendering this panel.
        childTemplateParameters.put("refreshParent", ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRefresh());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "changeLangDialog";
          // reuse the child from the previous render if there is one
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // Setting the ref name and registering the child under its template name makes it findable
        // by getChildTemplateComponent when the script below is built.
        childTemplateComponent.setRefName("changeLangDialog");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The language dialog is rendered unwrapped. The confirmation dialog in the table layout
        // uses false instead.
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return true;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.appendNewLine();
        // The script defines a global function that finds the dialog's "cld" widget and makes it
        // visible after clicking every .close element. It then calls the showWelcomeMessage server
        // method, whose message link calls that function.
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("document['showChangeLangDialog'] = function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // stringLiteral escapes the widget id so it can sit inside the double-quoted JavaScript
        // string.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "changeLangDialog"), "cld"))));
        builderContext.append("\", []).setVisible(true);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(\".close\").trigger('click');");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("};");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.callMethod(\"");
        // The event path must equal the one passed to getEventPath in initEventHandlers, or the
        // server method is not found.
        builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_showWelcomeMessage")));
        builderContext.append("\", {});");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    } else {
      // Table layout. It is used whenever the user can read at least one project, archived ones
      // included.
      builderContext.appendIndent();
      builderContext.append("<div class=\"table__action-before_row\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The create message takes the ADMIN_APP check as a flag that decides whether its
      // conditional part, the import link rendered by the nested callback, is included.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_PROJECT, CurrentUserResidence.getResident())) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.{Create new project}{conditional__or_import_existing_project_from_JIRA}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewProject2"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewProject2"))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Create_new_project", builderContext);
            builderContext.append("</a>");
          }
        }, ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects._or_{import_existing_project_from_JIRA}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.append("<a");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("jiraImport2"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("jiraImport2"))));
                builderContext.append("\"");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("JiraIntegration", "", new QueryParameter[0])));
                builderContext.append("\">");
                ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.import_existing_project_from_JIRA", builderContext);
                builderContext.append("</a>");
              }
            });
          }
        });
      }
      // The show-archived checkbox appears only if the user can update some project, because only
      // those users can change archive state.
      if (!(QueryOperations.isEmpty(((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updatableProjects))) {
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" class=\"floatRight\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        // The name comes from the posted form of the showArchived input name, and the id from its
        // labeled input name. The label further down uses the same id in its for attribute.
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showArchived"))));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showArchived"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showArchived"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The box is checked when the registered input value for showArchived, seeded from the
        // template parameter, converts to true.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("showArchived")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showArchived"), true), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<label");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showArchivedLabel"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showArchivedLabel"))));
        builderContext.append("\"");
        builderContext.append(" for=\"");
        // Pointing the label at the checkbox id makes clicking the label toggle the same checkbox.
        builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showArchived")));
        builderContext.append("\">");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Show_archived_projects", builderContext);
        builderContext.append("</label>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<table class=\"table-light\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The six column widths, 15+10+10+35+15+15, add up to 100 percent, one for each header cell
      // below.
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"10%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"35%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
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
      // When nothing is archived the header shows only the total. Otherwise it shows the total and
      // the archived count. Example: 5 readable projects with 2 archived give the second form with
      // 5 and 2, because projectCount already includes archived projects.
      if (archivedProjectsCount == 0) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Name_{count_total}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"table__count\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects._{0}_total", builderContext, projectCount);
            builderContext.append("</span>");
          }
        });
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Name_{count_total_with_archived}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<span class=\"table__count\">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects._{0}_total_including_{1}_archived", builderContext, projectCount, archivedProjectsCount);
            builderContext.append("</span>");
          }
        });
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.ID", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Issues", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Description", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Lead", builderContext);
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th class=\"align-center\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Archived", builderContext);
      builderContext.append("</th>");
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
      // Rows come from getVisibleProjectsList, which hides archived projects unless showArchived
      // is true.
      for (final Entity p : ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getVisibleProjectsList()) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // By operator precedence this reads (no UPDATE access and not needsToContinueImport) or
        // job-locked. Example: a project with no update access whose import must continue still
        // gets the edit link, unless a job is running for it.
        if (!((ProjectImpl) DnqUtils.getPersistentClassInstance(p, "Project")).isAccessible(Operation.UPDATE, p) && !(Boolean) PrimitiveAssociationSemantics.get(p, "needsToContinueImport", Boolean.class, null) || QueryOperations.contains(((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleProjects, p)) {
          builderContext.append(((ProjectDecorators) ServiceLocator.getBean("projectDecorators")).decorate(p));
        } else {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProject"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // The p0 attribute holds the entity converted to a string by the type converter. Event
          // handlers read it back with getParameter(0).
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(p)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing p to checkId gives each row's link its own id, even though all of them share
          // the editProject ref.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProject"), p)));
          builderContext.append("\"");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditProject", "shortName", new QueryParameter[]{new QueryParameter("shortName", PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append(((ProjectDecorators) ServiceLocator.getBean("projectDecorators")).decorate(p));
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "shortName", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Active projects link their issue count to the issue list filtered by short name.
        // Archived projects show the same count as plain text.
        if (!((Boolean) PrimitiveAssociationSemantics.get(p, "archived", Boolean.class, null))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" href=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("folderId", PrimitiveAssociationSemantics.get(p, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          builderContext.append("\">");
          // The count runs roughSize over the project's issues after drafts and deleted issues are
          // excluded.
          builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.roughSize(IssueImpl.excludeDraftsAndDeleted(AssociationSemantics.getToMany(p, "issues"))))));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.append(HtmlStringUtil.html(Integer.valueOf(QueryOperations.roughSize(IssueImpl.excludeDraftsAndDeleted(AssociationSemantics.getToMany(p, "issues"))))));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(p, "description", String.class, null)));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.{project_lead_full_name}_{project_lead_login}", builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(p, "leader"), "fullName", String.class, null)), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("<a");
            builderContext.append(" href=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(p, "leader"), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(new _FunctionTypes._return_P0_E0<String>() {
              public String invoke() {
                return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(p, "leader"), "login", String.class, "<no user>");
              }
            }.invoke()));
            builderContext.append("</a>");
          }
        });
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"align-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The toggle link appears only for updatable projects that are not job-locked. The same
        // condition guards the click handler, so a hidden link and a rejected click always go
        // together.
        if (QueryOperations.contains(((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).updatableProjects, p) && !(QueryOperations.contains(((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleProjects, p))) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectArchived"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(p)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectArchived"), p)));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-action\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // Inside the link, an archived project shows the flag image titled with the undo
          // message, so a click unarchives it. An active project shows the archive text.
          if ((Boolean) PrimitiveAssociationSemantics.get(p, "archived", Boolean.class, null)) {
            builderContext.appendIndent();
            builderContext.append("<img src=\"");
            builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));
            builderContext.append("\"");
            builderContext.append(" alt=\"");
            builderContext.append(HtmlStringUtil.html(undoArchiveMessage));
            builderContext.append("\"");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(undoArchiveMessage));
            builderContext.append("\"");
            builderContext.append("/>");
            builderContext.appendNewLine();
          } else {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Projects.Archive_it", builderContext);
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else if ((Boolean) PrimitiveAssociationSemantics.get(p, "archived", Boolean.class, null)) {
          builderContext.appendIndent();
          builderContext.append("<img src=\"");
          builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/greenflag.png", true)));
          builderContext.append("\"");
          builderContext.append(" alt=\"");
          builderContext.append(HtmlStringUtil.html(undoArchiveMessage));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(undoArchiveMessage));
          builderContext.append("\"");
          builderContext.append("/>");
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
      // The confirmation dialog gets getFastRefresh, which re-renders this panel in place after
      // the dialog finishes.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("refreshParent", ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFastRefresh());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ConfirmProjectArhiving";
        // reuse the child from the previous render if there is one
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ConfirmProjectArhiving_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ConfirmProjectArhiving_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ConfirmProjectArhiving");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The confirmation dialog renders inside its wrapper, unlike the language dialog above.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Both layouts end here, closing the content div and then the panel div opened at the start.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The children created here must follow the same conditions as renderTemplate, so that the
    // component tree already holds ConfirmProjectArhiving when the archive handler looks it up by
    // name.
    if (projectCount == 0) {
      // The language dialog child exists only in the welcome layout, and only under the same
      // parameter and hosted-mode test that renderTemplate applies.
      if ((Boolean) ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("suggestLanguageChange") && ConfigurationUtil.isYoutrackHosted()) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("refreshParent", ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getRefresh());
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "changeLangDialog";
          // A child from an earlier build is reused with new parameters, so its state survives
          // while a new one is made only the first time.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new ChangeLanguageDialog_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    } else {
      // In the table layout the confirmation dialog is always built, even when no row can be
      // archived.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("refreshParent", ((Projects_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFastRefresh());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ConfirmProjectArhiving";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ConfirmProjectArhiving_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ConfirmProjectArhiving_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  private void createNewProject() {
    // The license check runs before the redirect to CreateProject is queued.
    ProjectImpl.checkLicense(null);
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(Projects_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("CreateProject", "", new QueryParameter[0])));
  }

  public Boolean isOdd() {
    // The flag flips before it is returned. After the before-render reset to true, successive
    // calls return false, true, false and so on.
    odd = !odd;
    return odd;
  }

  private Iterable<Entity> getAccessibleProjects() {
    // Projects the user can read, as returned by getProjectsWithHidden with READ_PROJECT and false
    // for the current user.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).getProjectsWithHidden(Permission.READ_PROJECT, false, currentUser);
  }

  private Iterable<Entity> getUpdatableProjects() {
    // The same query with UPDATE_PROJECT. The archive handler calls it again at click time, so
    // permission changes made after the render also apply.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).getProjectsWithHidden(Permission.UPDATE_PROJECT, false, currentUser);
  }

  public Iterable<Entity> getVisibleProjectsList() {
    // With showArchived true, every readable project is listed, sorted by name and then by the
    // archived flag. Because false compares below true, active projects come before archived ones.
    if ((Boolean) getTemplateParameters().get("showArchived")) {
      // order by archived
      return QueryOperations.query(QueryOperations.query(projects, "Project", new SortByProperty(null, "name", true)), "Project", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return ((Boolean) PrimitiveAssociationSemantics.get(it, "archived", Boolean.class, null)).booleanValue();
        }
      }), true));
    } else {
      // Otherwise projects whose archived flag equals TRUE are filtered out and the rest are
      // sorted by name.
      return QueryOperations.query(QueryOperations.query(projects, "Project", new UnaryNot(new PropertyEqual("archived", Boolean.TRUE))), "Project", new SortByProperty(null, "name", true));
    }
  }

  public void calculateNotAccessibleProjects() {
    // Clearing first drops projects whose jobs have finished since the previous render.
    SetSequence.fromSet(notAccessibleProjects).clear();
    // If the container has no jobs at all, the per-project checks are skipped and the set stays
    // empty.
    if (!((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasJobs()) {
      return;
    }
    // Each readable project with an unfinished job is added. The set only grows within one call.
    Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(it)) {
          SetSequence.fromSet(notAccessibleProjects).addElement(it);
        }
      }
    });
  }

  public void showWelcomeMessage() {
    // The message link calls the global function defined by the welcome-layout script, so this
    // message works only where that script was emitted.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("Welcome to YouTrack! Our issue tracker supports different languages and you can change the ");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" onclick=\"document['showChangeLangDialog']();\">system language</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(" right away.");
        builderContext.appendNewLine();
      }
    }, false)));
  }

  public _FunctionTypes._void_P0_E0 getRefresh() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The refresh queues JavaScript that waits 500 milliseconds and then loads the Projects
        // page without parameters. As a result, suggestLanguageChange and showArchived fall back
        // to false in onEnter.
        Projects_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("window.setTimeout(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("window.location.href = \"");
            // stringLiteral escapes the URI so it can sit inside the double-quoted assignment to
            // window.location.href.
            builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Projects", "", new QueryParameter[0])));
            builderContext.append("\";");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}, 500);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Projects_RootHtmlTemplateComponent.this)));
      }
    };
  }

  public void updateAccessibleProjects() {
    // projects must be assigned before the two counts, because both sizes are computed from it.
    // Example: 7 readable projects with 3 archived give projectCount 7 and archivedProjectsCount
    // 3.
    projects = getAccessibleProjects();
    updatableProjects = getUpdatableProjects();
    projectCount = QueryOperations.getSize(projects);
    // This counts only the readable projects whose archived flag equals TRUE, so it is never
    // larger than projectCount.
    archivedProjectsCount = QueryOperations.getSize(QueryOperations.query(projects, "Project", new PropertyEqual("archived", Boolean.TRUE)));
  }

  public _FunctionTypes._void_P0_E0 getFastRefresh() {
    // Unlike getRefresh, this re-renders the panel through a refresh response, with no browser
    // navigation, so the current page parameters are kept.
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Projects_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(Projects_RootHtmlTemplateComponent.this));
      }
    };
  }
}
