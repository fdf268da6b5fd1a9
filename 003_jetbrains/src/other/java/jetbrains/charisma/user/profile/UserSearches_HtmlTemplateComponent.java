/*
 * Renders a profile panel of one user's issue searches and builds the matching tree of child
 * components. The user comes from the "user" template parameter. initTemplateVariables loads that
 * user's tags, saved queries, projects sorted by name and groups sorted by name. onEnter builds
 * the titles and settings for the two watch-folder sidebars, and doBeforeRender makes one counts
 * object driven by the "countIssuesTicker" widget. renderTemplate writes the HTML and renders each
 * child. doBuildComponentTree creates the same children without output, so the two must be kept in
 * step. Event handlers open the "edt" dialog for a folder clicked in either sidebar and refresh
 * counts on each tick.
 */
package jetbrains.charisma.user.profile;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueStateImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQuerySidebarSettings;
import jetbrains.charisma.smartui.watchFolder.TagsSidebarSettings;
import jetbrains.charisma.smartui.watchFolder.TimerControlledObject;
import jetbrains.charisma.smartui.watchFolder.WatchFolderCounts;
import jetbrains.charisma.smartui.watchFolder.WatchFolder_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every method reads the displayed user from the template parameter "user" and casts it to Entity,
 * so callers must supply that key. Besides inherited state, the component keeps its data only in
 * the template variables map: "tags", "savedQueries", "projects", "groups", "counts", "tSettings"
 * and "sqSettings". The executor field it uses is inherited and is set in createExecutor.
 */
public class UserSearches_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors differ only in which of action controller and parent they pass on. The missing
   * one is passed to the superclass as null.
   */
  public UserSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, refName, templateParameters);
  }

  public UserSearches_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  /**
   * Builds a component with an action controller but no parent. The caller still chooses the ref
   * name.
   */
  public UserSearches_HtmlTemplateComponent(TemplateActionController actionController, String refName, Map<String, Object> templateParameters) {
    super(actionController, null, refName, templateParameters);
  }

  public UserSearches_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, refName, templateParameters);
  }

  /**
   * Both parentless constructors use the fixed ref name "UserSearches". getTemplateComponent
   * relies on this for a root instance, whatever ref name its caller asked for.
   */
  public UserSearches_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserSearches", templateParameters);
  }

  public UserSearches_HtmlTemplateComponent() {
    super(null, null, "UserSearches");
  }

  /**
   * Registers six handlers: a settings-link click in each of the two sidebars, the ticker tick,
   * and three method-call events for the public helpers. The handlers find children by the ref
   * names "tsb", "sqsb" and "edt". Those names must stay equal to the ones renderTemplate and
   * doBuildComponentTree assign, or the lookups return null.
   */
  @Override
  protected void initEventHandlers() {
    {
      // The callbacks below are anonymous classes, where this would mean the callback itself. t
      // keeps a reference to this component so they can reach its children.
      final UserSearches_HtmlTemplateComponent t = this;
      // The event name is resolved along the path tsb, then wf, then the widget
      // "toggleSettingsLink", then its "click" event. Only clicks on that link inside the tag
      // sidebar's watch-folder child fire this handler.
      addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "tsb"), "wf").getWidget("toggleSettingsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        // Fetches the "edt" dialog child and calls showDlg with four arguments. They are the
        // Entity taken from event parameter index 0, two callbacks, and an element id. The id is
        // "id_" plus the widget id of that entity's "watchFolderLink" inside the sidebar's "wf"
        // child, so it points at the link of the clicked folder.
        public void invoke() {
          ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("edt")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
            // Whichever of the two callbacks the dialog calls, the tag sidebar is refreshed. The
            // refreshed HTML is queued as a command response through addCommandResponseSafe.
            public void invoke(Entity e) {
              Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("tsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("tsb")));
            }
          }, new _FunctionTypes._void_P1_E0<Entity>() {
            // Does exactly what the first callback does. Both outcomes of the dialog therefore
            // re-render the whole "tsb" sidebar.
            public void invoke(Entity e) {
              Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("tsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("tsb")));
            }
          }, "id_" + ((WatchFolder_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("tsb")).get("wf")).getWidget(ParameterUtil.getParameterString("watchFolderLink", new Object[]{HtmlComponentUtil.<Entity>getParameter(0, Entity.class)})).getWidgetId());
        }
      }));
    }
    {
      // Same wiring as the block above, but for the saved-query sidebar "sqsb". A settings click
      // there opens the shared "edt" dialog for the clicked folder.
      final UserSearches_HtmlTemplateComponent t = this;
      // The event path is sqsb, then wf, then "toggleSettingsLink", then "click". The dialog and
      // the element id are resolved under "sqsb" instead of "tsb".
      addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sqsb"), "wf").getWidget("toggleSettingsLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("edt")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), new _FunctionTypes._void_P1_E0<Entity>() {
            // Refreshes the saved-query sidebar after the dialog calls back.
            public void invoke(Entity e) {
              Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("sqsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("sqsb")));
            }
          }, new _FunctionTypes._void_P1_E0<Entity>() {
            // Same refresh as the callback above. Either dialog outcome re-renders "sqsb".
            public void invoke(Entity e) {
              Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("sqsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("sqsb")));
            }
          }, "id_" + ((WatchFolder_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(t).get("sqsb")).get("wf")).getWidget(ParameterUtil.getParameterString("watchFolderLink", new Object[]{HtmlComponentUtil.<Entity>getParameter(0, Entity.class)})).getWidgetId());
        }
      }));
    }
    {
      // The "countIssuesTicker" widget is started and stopped by the timer built in
      // doBeforeRender. Each tick calls updateCountsTick on the "sqsb" sidebar only. The "tsb"
      // sidebar was given the same WatchFolderCounts instance in its "counts" parameter.
      addEventHandler(new TemplateEventHandler(getWidget("countIssuesTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserSearches_HtmlTemplateComponent.this).get("sqsb")).updateCountsTick();
        }
      }));
    }
    // Exposes getUserText as the event "methodCall_getUserText". The user comes from the event
    // parameter "__param__user" as an Entity, and the returned string is dropped here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getUserText")) {
      @Override
      public void handle() {
        UserSearches_HtmlTemplateComponent.this.getUserText(ControllerOperations.getEventParameter("__param__user", Entity.class));
      }
    });
    // Exposes getPossessiveUserText in the same way, with the same "__param__user" parameter. The
    // result is dropped.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getPossessiveUserText")) {
      @Override
      public void handle() {
        UserSearches_HtmlTemplateComponent.this.getPossessiveUserText(ControllerOperations.getEventParameter("__param__user", Entity.class));
      }
    });
    // Exposes getOwnTags as an event. It takes no parameter because the method reads the user from
    // this component's template parameters.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getOwnTags")) {
      @Override
      public void handle() {
        UserSearches_HtmlTemplateComponent.this.getOwnTags();
      }
    });
  }

  /**
   * The three public helpers use this executor through getThreadSession, getSession, prolog,
   * start, handleException and epilog. A new PerRequestTransactionExecutor is assigned each time
   * this runs.
   */
  @Override
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void initTemplateVariables(Map<String, Object> rootParams, TBuilderContext builderContext) {
    // The user is read from the current template component of builderContext, not from this, so
    // the values depend on which component the context points at. Tags and saved queries are
    // fetched by IssueTagImpl and SavedQueryImpl for that user.
    getTemplateVariables().put("tags", IssueTagImpl.getTags((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    getTemplateVariables().put("savedQueries", SavedQueryImpl.getSavedQueries((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    // Projects are Project entities whose "assignees" link equals the user, sorted with a
    // comparator on the name. A project without a name compares as the string "<undefined>".
    getTemplateVariables().put("projects", SortOperations.sort("Project", "name", new TreeKeepingEntityIterable(null, "Project", new QueryTree.LinkEqual("assignees", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity project) {
        return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>");
      }
    }), true));
    // Groups are the user's to-many "groups" link, typed as "UserGroup" and sorted by name. A
    // group without a name compares as "All Users", the same fallback used when group names are
    // rendered.
    getTemplateVariables().put("groups", SortOperations.sort("UserGroup", "name", new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")), "groups")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
      }
    }), true));
  }

  /**
   * Runs before each render and puts a fresh "counts" object into the template variables. Both
   * sidebars later receive this object as a child parameter, so they share one set of counts per
   * render.
   */
  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
    final UserSearches_HtmlTemplateComponent t = this;
    // Adapts TimerControlledObject to the tick widget. start passes the Period to
    // TickComponentUtil.start on "countIssuesTicker", and stop halts that widget. Ticks then reach
    // the handler registered in initEventHandlers.
    TimerControlledObject timer = new TimerControlledObject() {
      public void start(Period period) {
        TickComponentUtil.start(t.getWidget("countIssuesTicker"), period);
      }

      public void stop() {
        TickComponentUtil.stop(t.getWidget("countIssuesTicker"));
      }
    };
    // WatchFolderCounts gets the timer and null as its second argument. The same null-valued
    // "project" parameter is passed to both sidebars later.
    getTemplateVariables().put("counts", new WatchFolderCounts(timer, null));
  }

  /**
   * Computes the possessive prefix once and builds the settings for both sidebars from it. For the
   * signed-in user the titles are "My Tags" and "My Searches"; for any other user they are "User
   * Tags" and "User Searches". renderTemplate and doBuildComponentTree read "tSettings" and
   * "sqSettings" back; if they are missing, the sidebars receive null.
   */
  @Override
  protected void onEnter() {
    String pUserText = getPossessiveUserText((Entity)(getTemplateParameters().get("user")));
    getTemplateVariables().put("tSettings", new TagsSidebarSettings((Entity)(getTemplateParameters().get("user")), pUserText + " Tags", false));
    getTemplateVariables().put("sqSettings", new SavedQuerySidebarSettings((Entity)(getTemplateParameters().get("user")), pUserText + " Searches", false));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootParams, TBuilderContext builderContext) {
    // The root element id comes from the labeled input name "userSearches" and is registered as
    // the refresh element, so a refresh of this component replaces that div. If tryRenderHidden
    // handles the render, nothing else is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSearches")});
    setRefreshElementId(id);

    if (tryRenderHidden(rootParams, builderContext, id)){
      return;
    }

    // Each tag is written as indent, then text, then newline. Every increaseIndent below is
    // matched by a decreaseIndent before the closing tag, so the nesting of the output follows the
    // HTML nesting.
    builderContext.appendIndent();

    // The outer div carries the "cn" ref path, the template parameter attributes, and an id
    // checked through checkId and HTML-escaped. The same attribute pattern repeats for each named
    // div below.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSearches"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSearches"))));
    builderContext.append("\"");
    builderContext.append(" class=\"subcontent\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // Opens the "Main" list container that holds the four fixed predefined searches.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainSideBar"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainSideBar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-list-container active\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // Title div of the main list. Its text is a fixed string, not computed.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mSideBarTitleDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mSideBarTitleDiv"))));
    builderContext.append("\"");
    builderContext.append(" class=\"title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    // The count "(4)" is a literal that matches the four predefined searches rendered below.
    // Adding or removing one of those blocks leaves this number unchanged unless it is edited too.
    builderContext.append("Main <span title=\"Main\" class=\"light\">(4)</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    // The list items come from the PredefinedSearch children rendered inside this ul.
    builderContext.append("<ul class=\"jt-list\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    {

      // Parameters for the "Assigned" search: display name, title, query and user. The title uses
      // getUserText, so it reads "Issues assigned to me" for the signed-in user and otherwise ends
      // with the user's fullName. The query is built by QueryBuilder.appendFor on the user.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "Assigned");
      childTemplateParameters.put("title", "Issues assigned to " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendFor((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      // Child reuse pattern, repeated for every child. Inside a component tree, the child already
      // known under this ref name is reused with fresh parameters, or a new child is created
      // attached to the parent. Without a current component, a standalone child gets the
      // parameters afterwards.
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "assignedPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      // Set after the branch so that every path, including the standalone no-argument instance,
      // ends up with this ref name.
      childTemplateComponent.setRefName("assignedPredefinedSearch");

      if (currentTemplateComponent != null) {
        // Registration uses the child's template name as the key, not refName, and only happens
        // when a parent exists.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      // Renders the child into the same builderContext. Its HTML lands inside the open ul at the
      // current indent.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {
      // "Reported" search: the query comes from appendBy on the user, and the title reads "Issues
      // reported by" plus "me" or the user's fullName.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "Reported");
      childTemplateParameters.put("title", "Issues reported by " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendBy((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      // Same reuse or create steps as the block above, under the ref name
      // "reportedPredefinedSearch".
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "reportedPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("reportedPredefinedSearch");

      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {
      // "In progress" search: the query chains appendFor on the user with
      // appendState(IssueStateImpl.IN_PROGRESS), so it is the assigned query narrowed by state.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "In progress");
      childTemplateParameters.put("title", "Issues in progress assigned to " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendFor((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).appendState(IssueStateImpl.IN_PROGRESS).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      // Same reuse or create steps, under the ref name "inProgressPredefinedSearch".
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "inProgressPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("inProgressPredefinedSearch");

      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    {
      // "Voted" search: the query comes from appendVoter on the user, and the title reads "Issues
      // voted by" plus "me" or the fullName.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "Voted");
      childTemplateParameters.put("title", "Issues voted by " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendVoter((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      // Same reuse or create steps, under the ref name "votedPredefinedSearch".
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "votedPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("votedPredefinedSearch");

      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Closes the ul and the mainSideBar div. The two decreaseIndent calls undo the two
    // increaseIndent calls made since the mainSideBar div opened.
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    // Appending an empty string after an indent writes a blank indented line between sections. The
    // same idiom appears after each sidebar.
    builderContext.append("");
    builderContext.appendNewLine();

    {

      // Tag sidebar parameters: "project" is null, "counts" is the shared object from
      // doBeforeRender, and "wfSettings" is the TagsSidebarSettings from onEnter. The cast fails
      // with ClassCastException only if "tSettings" holds another type.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", null);
      childTemplateParameters.put("counts", (WatchFolderCounts)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      childTemplateParameters.put("wfSettings", (TagsSidebarSettings)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tSettings"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The ref name "tsb" is the name initEventHandlers uses to find this sidebar for the click
      // handler and the refresh callbacks.
      final String refName = "tsb";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("tsb");

      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();

    {

      // Saved-query sidebar parameters: the same null project and the same counts instance as the
      // tag sidebar, with "sqSettings" as its settings.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", null);
      childTemplateParameters.put("counts", (WatchFolderCounts)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      childTemplateParameters.put("wfSettings", (SavedQuerySidebarSettings)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("sqSettings"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      // The ref name "sqsb" is used by both the saved-query click handler and the tick handler.
      // Renaming it here breaks both lookups.
      final String refName = "sqsb";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("sqsb");

      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();
    // The projects section is written only when the "projects" iterable is non-empty. A user
    // assigned to no project gets no empty container.
    if (!(QueryOperations.isEmpty((Iterable<Entity>)(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("projects"))))) {
      builderContext.appendIndent();

      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectsSideBar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectsSideBar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-list-container active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();

      // Title div of the projects section. Its text is the possessive prefix followed by the
      // number of projects.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The title text is escaped. For the signed-in user with three projects it renders as "My
      // Projects (3)".
      builderContext.append(HtmlStringUtil.html(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPossessiveUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
      builderContext.append(" Projects <span title=\"Number of projects\" class=\"light\">(");
      // The count comes from QueryOperations.getSize on the same iterable that the loop below
      // walks.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize((Iterable<Entity>)(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projects")))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();

      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // One PredefinedSearch child per project. Its name is the project name, or "<undefined>",
      // and its query comes from appendProject. Unlike the main searches, no "title" parameter is
      // passed.
      for (Entity project : (Iterable<Entity>)(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("projects"))) {
        builderContext.appendIndent();

        {

          Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("name", (String)PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
          childTemplateParameters.put("query", new QueryBuilder().appendProject(project).toQuery());
          childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          // Every project child uses the same ref name "projectSearch". Each iteration looks up,
          // names and registers its child under that one name.
          final String refName = "projectSearch";

          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
            }
          } else {
            childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent();
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }

          childTemplateComponent.setRefName("projectSearch");

          if (currentTemplateComponent != null) {
            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }

          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }

        // Ends the line after each project child so every entry sits on its own line.
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();
    // The groups section appears only when the user belongs to at least one group. Groups get
    // plain list items, not child components.
    if (!(QueryOperations.isEmpty((Iterable<Entity>)(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("groups"))))) {
      builderContext.appendIndent();

      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupsSideBar"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupsSideBar"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-list-container active\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();

      // Title div of the groups section: the possessive prefix, then "Groups" and the group count
      // in the same style as the projects title.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gSideBarTitleDiv"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gSideBarTitleDiv"))));
      builderContext.append("\"");
      builderContext.append(" class=\"title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPossessiveUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")))));
      builderContext.append(" Groups <span title=\"Number of groups\" class=\"light\">(");
      // The group count uses getSize on the sorted "groups" iterable.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize((Iterable<Entity>)(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("groups")))));
      builderContext.append(")</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();

      builderContext.append("<ul class=\"jt-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      // Each group becomes one li. Its contents depend on the permission check below, which is
      // evaluated again for every group.
      for (Entity group : (Iterable<Entity>)(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("groups"))) {
        builderContext.appendIndent();

        builderContext.append("<li class=\"jt-list-item\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        // Checks whether the signed-in user holds PermissionImpl.READ_USERGROUP, using that user's
        // User persistent class instance. If so, the group name becomes a link to the group;
        // otherwise it is an unlinked label.
        if (((UserImpl)(DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(PermissionImpl.READ_USERGROUP, CurrentUserResidence.getResident())) {
          builderContext.appendIndent();

          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupLink"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          // The "p0" attribute carries the group entity converted to a string by the
          // "typeConvertManager" bean. The value is HTML-escaped.
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(group)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Passing the group to checkId as an extra argument gives each generated link its own id
          // within the loop.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupLink"), group)));
          builderContext.append("\"");
          builderContext.append(" class=\"closure-wrapper\"");
          builderContext.append(" href=\"");
          // The href targets the "EditGroup" template with a "name" query parameter, converted
          // through the same bean. A group without a name links with "All Users", matching the
          // text shown.
          builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("EditGroup", "name", new QueryParameter("name", (String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
          builderContext.append("\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();

          // The visible text is the escaped group name, or "All Users" when the name is unset.
          builderContext.append("<span class=\"closure-target\">");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
          builderContext.append("</span>");
          builderContext.appendNewLine();
          builderContext.appendIndent();

          builderContext.append("");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();

          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();

          // Without the permission, only the escaped name is shown, with no link and no "cn" or id
          // attributes.
          builderContext.append("<label>");
          builderContext.append(HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")));
          builderContext.append("</label>");
          builderContext.appendNewLine();
        }

        // Closes the li, balancing the increaseIndent made when it opened, whichever branch ran.
        builderContext.decreaseIndent();
        builderContext.appendIndent();

        builderContext.append("</li>");
        builderContext.appendNewLine();
      }

      // Closes the groups ul and the groupsSideBar div.
      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();

      builderContext.append("</div>");
      builderContext.appendNewLine();
    }

    builderContext.appendIndent();

    builderContext.append("");
    builderContext.appendNewLine();

    {

      // The edit dialog child gets an empty parameter map. Its ref name "edt" is the one both
      // click handlers use to call showDlg.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "edt";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }

      childTemplateComponent.setRefName("edt");

      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext context) {
            return false;
        }
      };

      // The dialog is built last, after all sidebars, still inside the outer div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }

    // Closes the outer "userSearches" div opened at the start and returns the indent to where it
    // began.
    builderContext.decreaseIndent();
    builderContext.appendIndent();

    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the same children as renderTemplate, with the same parameters and ref names, but writes
   * no HTML; each child goes to buildComponentTree instead of being rendered. Here a child is
   * registered only inside the branch where a parent exists. A standalone child is created through
   * its map constructor. Groups have no child components, so they do not appear here.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootParams, TBuilderContext builderContext) {

    {

      // Same "Assigned" parameters as in renderTemplate. Both copies must change together so that
      // the tree and the rendered output agree.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "Assigned");
      childTemplateParameters.put("title", "Issues assigned to " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendFor((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "assignedPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        // Registers the child with the parent under its template name. A standalone child below is
        // never registered.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the parameters go straight into the constructor and no ref
        // name is set on the child here.
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters);
      }

      // Recurses into the child's own tree building.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // "Reported" child, built to match its renderTemplate block.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "Reported");
      childTemplateParameters.put("title", "Issues reported by " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendBy((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "reportedPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // "In progress" child, with the appendFor and IN_PROGRESS query as in renderTemplate.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "In progress");
      childTemplateParameters.put("title", "Issues in progress assigned to " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendFor((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).appendState(IssueStateImpl.IN_PROGRESS).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "inProgressPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // "Voted" child, with the appendVoter query.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("name", "Voted");
      childTemplateParameters.put("title", "Issues voted by " + ((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getUserText((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
      childTemplateParameters.put("query", new QueryBuilder().appendVoter((Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))).toQuery());
      childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "votedPredefinedSearch";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // Tag sidebar, under the ref name "tsb". It receives the "counts" and "tSettings" template
      // variables, so they must already be set when the tree is built.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", null);
      childTemplateParameters.put("counts", (WatchFolderCounts)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      childTemplateParameters.put("wfSettings", (TagsSidebarSettings)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("tSettings"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "tsb";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      // Saved-query sidebar, under the ref name "sqsb", with the shared counts and "sqSettings".
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
      childTemplateParameters.put("project", null);
      childTemplateParameters.put("counts", (WatchFolderCounts)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("counts"));
      childTemplateParameters.put("wfSettings", (SavedQuerySidebarSettings)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("sqSettings"));

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "sqsb";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new WatchFoldersSideBar_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Mirrors the conditional project loop of renderTemplate, so the tree holds one
    // "projectSearch" child per project in the same sorted order.
    if (!(QueryOperations.isEmpty((Iterable<Entity>)(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("projects"))))) {
      for (Entity project : (Iterable<Entity>)(((UserSearches_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateVariables().get("projects"))) {
        {
          // Per-project parameters: name with the "<undefined>" fallback, a query from
          // appendProject, and the user.
          Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();
          childTemplateParameters.put("name", (String)PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"));
          childTemplateParameters.put("query", new QueryBuilder().appendProject(project).toQuery());
          childTemplateParameters.put("user", (Entity)(builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user")));

          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          final String refName = "projectSearch";

          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null){
            childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
            if (childTemplateComponent != null) {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            } else {
              childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
            }

            currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          } else {
            childTemplateComponent = new PredefinedSearch_HtmlTemplateComponent(childTemplateParameters);
          }

          TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        }
      }
    }
    {

      // The dialog child with empty parameters, matching the "edt" block of renderTemplate.
      Map<String, Object> childTemplateParameters = new StringHashMap<String, Object>();

      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      final String refName = "edt";

      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null){
        childTemplateComponent = builderContext.getOldChildTemplateComponent(refName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, refName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Left empty, so the populate step does nothing for this component itself.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootParams, PopulateParameters populateParameters) {
  }

  /**
   * Returns "me" when the given user equals the signed-in resident; otherwise it returns the
   * user's "fullName", which is null when unset. The render code uses it to finish search titles,
   * for example "Issues assigned to me".
   */
  public String getUserText(Entity user) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // reuse the session already bound to this thread, otherwise open one
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // No session of this executor is bound to the thread, so this call opens its own with
      // prolog. It is marked as owning that session, and only the owner calls start,
      // handleException and epilog.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The comparison uses EntityOperations.equals, so whether two entities count as equal is
      // decided there.
      return EntityOperations.equals(CurrentUserResidence.getResident(), user) ? "me" : (String) PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
    } catch (Throwable ex) {
      // When this call owns the transaction, the failure goes to the executor's handleException
      // and is replaced by DoNothingException, so the caller never sees the original exception.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      // Inside someone else's transaction, runtime exceptions pass through unchanged and checked
      // ones are wrapped in RuntimeException, leaving handling to the outer owner.
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Only the call that opened the session with prolog closes it. A reused thread session stays
      // open for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns "My" for the signed-in user and "User" for anyone else; it never reads the user's
   * name. It uses the same session reuse and exception rules as getUserText.
   */
  public String getPossessiveUserText(Entity user) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The result feeds sidebar and section titles, for example "My" plus " Tags" from onEnter.
      return EntityOperations.equals(CurrentUserResidence.getResident(), user) ? "My" : "User";
    } catch (Throwable ex) {
      // The owning call hands the error to the executor and throws DoNothingException, as
      // getUserText does.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Closes the session only if this call opened it.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Lists the user's tags with "Favorites" first, then "Watched Issues", then the tags kept by
   * IssueTagImpl.whereExplicit from the user's "tags" link. Each fixed tag is added only when
   * getTag finds it.
   */
  public Iterable<Entity> getOwnTags() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Both fixed tags are looked up by name for the user from the template parameters, with
      // false as the third argument. A tag that is not found is skipped below.
      Entity favorites = IssueTagImpl.getTag((Entity)(this.getTemplateParameters().get("user")), "Favorites", false);
      Entity watch = IssueTagImpl.getTag((Entity)(this.getTemplateParameters().get("user")), "Watched Issues", false);
      Iterable<Entity> res = IssueTagImpl.whereExplicit(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany((Entity)(this.getTemplateParameters().get("user")), "tags")));
      if (!(EntityOperations.equals(watch, null))) {
        // Watched Issues is prepended first, giving [Watched Issues, explicit tags].
        res = QueryOperations.concat(QueryOperations.<Entity>singleton(watch), res);
      }
      if (!(EntityOperations.equals(favorites, null))) {
        // Favorites is prepended second, so it ends up in front: [Favorites, Watched Issues,
        // explicit tags]. Swapping these two steps swaps the order of the first two entries.
        res = QueryOperations.concat(QueryOperations.<Entity>singleton(favorites), res);
      }

      return res;
    } catch (Throwable ex) {
      // On failure, the owning call passes the error to the executor and throws
      // DoNothingException. A nested call rethrows it, wrapping checked exceptions.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for the session this call opened, after the result has been built.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the child stored under refName when a current component exists, or creates one
   * attached to that parent. With no current component, it makes a root instance whose ref name is
   * "UserSearches" regardless of refName. In every case the given parameters are set last,
   * replacing those of a reused instance.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, final String refName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;

    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(refName);
      if (templateComponent == null) {
        templateComponent = new UserSearches_HtmlTemplateComponent(currentTemplateComponent, refName);
      }
    } else {
      templateComponent = new UserSearches_HtmlTemplateComponent();
    }

    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
