/*
 * Serves the full-screen issue page. It loads the issue named by the issueId parameter, builds a
 * fixed set of child components and writes the page HTML together with the script that drives it
 * on the client. The children are a header, a new-issue pane, a search bar, a status line, a
 * toolbar, a properties sidebar, the issue content and two dialogs. onEnter has to run before
 * building or rendering, because it loads the issue, search request and filter data those steps
 * read. It also registers two entity listeners, which onDestroy removes. Client events, listeners
 * and the callbacks handed to children all answer by queuing partial refreshes or JavaScript
 * responses instead of re-rendering the whole page.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.event.SingleEvent;
import jetbrains.charisma.eventDispatch.CommentsCategory;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.eventDispatch.LinksCategory;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.service.IssueStateService;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.AddFileMenu_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarMiddleSubpart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.executor.WorkflowExceptionHandler;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Visibility_HtmlTemplateComponent;
import jetbrains.charisma.smartui.issueProperties.Watches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.links.IssuesView;
import jetbrains.charisma.smartui.panel.links.LinkPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.tags.TagsPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.welcomeScreen.WelcomeContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.welcomeScreen.WelcomeSearches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.HeaderNew_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.InitCommonControllerCommandFields_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.SearchBar_HtmlTemplateComponent;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.PageNotFoundException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Fields set in onEnter and getIssue are read again later by event handlers, listeners and
 * callbacks, so they outlive a single render. Most callback factories return closures over this
 * instance, which lets children call back into the page after the build.
 */
public class Issue_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Used only to log a fetched query at info level and a Referer header that cannot be parsed.
   */
  protected static Log log = LogFactory.getLog(Issue_RootHtmlTemplateComponent.class);

  /**
   * Holds the search result built in onEnter. It is passed to the header, search bar, status line
   * and content. Its folder is where the page redirects after the issue is deleted.
   */
  private FilterData filterData;
  /**
   * Holds the current user's search request, loaded once by getIssue. onEnter runs the search
   * through it, and the status line reads resultsPerPage from it.
   */
  private Entity searchRequest;
  /**
   * Holds the issue's project as seen at the latest getIssue call. refreshIssueContent compares it
   * with the current project to decide whether the toolbar is redrawn as well.
   */
  private Entity oldIssueProject;
  /**
   * The displayed issue. getIssue replaces it when the issueId parameter names a different id.
   * onEnter registers the update listener for this entity.
   */
  private Entity myIssue;
  /**
   * Update listener for myIssue, created in onEnter from the IssuesView and removed in onDestroy.
   * It is kept in a field so the same instance can be unregistered.
   */
  private IEntityListener listener;
  /**
   * Listener on every added PersistentEvent. The filter down to this issue happens inside
   * addedAsync, not at registration.
   */
  private IEntityListener eventListener;
  /**
   * Linked-issues view for the issue. The initial link counter reads its permitted size, the
   * content child receives it, and the update listener re-initialises it when links change.
   */
  private IssuesView view;
  /**
   * Position of the issue within the query it was reached from. It is null when QueryFetcher
   * returned nothing for this id. Passed to the status line and the content.
   */
  private Integer expectedIndex;
  /**
   * True while the issue is edited in place. Only setEditMode changes it. The toolbar's "edit"
   * parameter and refreshOnUpload read it.
   */
  private boolean editMode;
  /**
   * Feature flag read in onEnter. Every later build, render and generated script reuses this value
   * instead of asking the flag bean again.
   */
  private boolean allowRegularUiUpdate;

  /**
   * The constructors differ only in how the component is attached: under a parent component, under
   * an action controller, or on its own. None of them loads data; that waits for onEnter.
   */
  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issue_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name is fixed to "Issue". The same name is used
   * by the redirect URLs that reopen this page.
   */
  public Issue_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issue", templateParameters);
  }

  public Issue_RootHtmlTemplateComponent() {
    super(null, null, "Issue");
  }

  /**
   * Binds client events to server actions. Each widget is reached by walking child ref names from
   * this component, so renaming a child in the build methods breaks the matching binding. Most
   * handlers also get a Boolean callback that checks a permission on myIssue for the current user.
   * The methodCall_* handlers at the end are the server side of Webr.Event.callMethod calls
   * written into the script by renderTemplate.
   */
  protected void initEventHandlers() {
    // Initialize event handlers
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "it"), "c"), "ac").getWidget("addComment").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // After a comment is added, only the ByProperties panel inside the sidebar's vertical
        // properties is refreshed. refreshByProperties does nothing when that panel is not
        // registered.
        refreshByProperties((ByProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp")).get("by"));
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        // The comment permission is checked against the issue's project, not against the issue,
        // for the resident user. A user who cannot comment in that project fails the check even
        // when they can read the issue.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_COMMENT, ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getProject(myIssue), CurrentUserResidence.getResident());
      }

    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("editIssueLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Flips edit mode from its current value. false means the description does not receive
        // focus when editing starts.
        setEditMode(!editMode, false);
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        // Toggling edit mode requires UPDATE access on the issue itself.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.UPDATE, myIssue);
      }

    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "is"), "vp").getWidget("issueProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.UPDATE, myIssue);
      }

    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "tb").getWidget("printIssue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Printing is a redirect to the Print template with the issue as a query parameter.
        // Nothing is rendered by this component.
        Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Print", "folderId", new QueryParameter[]{new QueryParameter("issue", myIssue, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      }

    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "w").getWidget("watch").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Watching changes two watcher lists, one in the issue tabs and one in the sidebar, so
        // both are reloaded. The helpers skip either list when it is not registered.
        reloadTabWatchersList((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("iwl"));
        reloadSubcontentWatchersList((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("iwl"));
      }

    }));

    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "ic"), "icr"), "v").getWidget("poll").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // After a vote, only the voters list in the issue tabs is reloaded. The Watches panel is
        // refreshed through the voteChanged callback given to the sidebar.
        reloadVotersList((IssueVotersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("ivl"));
      }

    }));

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueClickAndLink")) {

      public void handle() {
        // Parameter names match the script written by renderTemplate. The subtask handler sends
        // {__param__issue: "<issue>", __param__inward: false}, which arrives here as a converted
        // Entity and Boolean.
        newIssueClickAndLink((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__inward", Boolean.class));
      }

    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_deleteIssue")) {

      public void handle() {
        // Called by the client after the user confirms deletion. deleteIssue does its own DELETE
        // access check.
        deleteIssue();
      }

    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onAttach")) {

      public void handle() {
        // Triggered by the clipboard subscription. renderTemplate writes that subscription only
        // when attachments may be created on the issue.
        onAttach();
      }

    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {

      public void handle() {
        // Triggered by drag-and-drop upload. isDraft tells whether the file went to the new-issue
        // draft or to the shown issue.
        onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__isDraft", Boolean.class));
      }

    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getWindowId")) {

      public void handle() {
        getWindowId();
      }

    });
  }

  /**
   * Gives the surrounding layout its page title, the issue and the body class "fsi-view". The
   * title is the summary, " : " and the readable id. For example, summary "Crash on save" and id
   * "ABC-12" give "Crash on save : ABC-12".
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", (String) PrimitiveAssociationSemantics.get(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue, "summary", String.class, null) + " : " + ((IssueImpl) DnqUtils.getPersistentClassInstance(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue, "Issue")).getId(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue));
    MapSequence.fromMap(templateParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(templateParameters).put("bodyClassName", "fsi-view");
  }

  /**
   * Access needs READ on the issue plus the tracker enabled by the license checker. getIssue runs
   * first, so an unknown id raises PageNotFoundException here instead of returning false.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue(), "Issue")).isAccessible(Operation.READ, ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssue()) && CharismaLicenseChecker.isTrackerEnabled();
  }

  protected void onEnter() {
    // Defaults preventRedirect to false. Without this, the Boolean cast and unboxing in the mobile
    // check below would fail on a missing parameter.
    if ((getTemplateParameters().get("preventRedirect")) == (null)) {
      getTemplateParameters().put("preventRedirect", false);
    }
    // Read once per entry and reused by every later build and every script this instance writes.
    allowRegularUiUpdate = ((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled();
    // Mobile browsers are sent to the IssueMobile template unless preventRedirect is true. The
    // redirect is only queued as a response, and the method still loads the issue and registers
    // listeners afterwards.
    if (UserAgentUtil.isMobileBrowser() && !((Boolean) getTemplateParameters().get("preventRedirect"))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("IssueMobile", "issueId", new QueryParameter[]{new QueryParameter("issueId", (String) getTemplateParameters().get("issueId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    }
    // getIssue fills myIssue, searchRequest and oldIssueProject. It can throw
    // PageNotFoundException before either listener is registered, so a missing issue leaves
    // nothing for onDestroy to undo.
    Entity issue = this.getIssue();
    final String id = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    // QueryFetcher may have recorded the query, folder and list index the user came from for this
    // id. When it has, the index becomes expectedIndex, and the fetched query fills the query
    // parameter only if that parameter is null or empty. An explicit query always wins.
    QueryFetcher.QueryInfo queryInfo = QueryFetcher.fetch(id);
    if (queryInfo != null) {
      expectedIndex = queryInfo.getIndex();
      if (isEmptyQuery((String) getTemplateParameters().get("query"))) {
        getTemplateParameters().put("query", queryInfo.getQuery());
        if (log.isInfoEnabled()) {
          log.info("Fetched query: " + queryInfo.getQuery());
        }
      }
    }
    // getIssue matches ids ignoring case and fills an empty issueId, so this fires when the given
    // id differs from the canonical one only in spelling. For example, issueId "abc-12" for issue
    // "ABC-12" queues a redirect to the Issue URL with "ABC-12", carrying replyTo along.
    if (!id.equals((String) getTemplateParameters().get("issueId"))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", id, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("replyTo", (Entity) getTemplateParameters().get("replyTo"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    }
    Entity user = CurrentUserResidence.getResident();
    IssueChangeImpl.touch(user, issue);
    // The same IssuesView object goes into view and into the update listener. Re-initialising it
    // on link changes therefore updates the instance the content child was given.
    IssuesView v = IssuesView.get(issue);
    view = v;
    listener = createListener(v);
    // The issue listener is keyed by the myIssue entity, and the event listener by the
    // "PersistentEvent" type name. onDestroy removes both with the same keys.
    EventsMultiplexer.getInstance().addListener(myIssue, listener);
    eventListener = createEventListener();
    EventsMultiplexer.getInstance().addListener("PersistentEvent", eventListener);
    // Searches the query within a folder. The folder is the one remembered by QueryFetcher when it
    // exists and is not removed; otherwise it is the context folder derived from the query alone.
    // filterData must be set here because the build methods call filterData.getFolder() without a
    // null check.
    filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).search((String) getTemplateParameters().get("query"), queryInfo != null && !(EntityOperations.isRemoved(queryInfo.getFolder())) ? queryInfo.getFolder() : IssueFolderImpl.getContextFolder(null, null, (String) getTemplateParameters().get("query")), searchRequest);
  }

  @Override
  protected void onDestroy() {
    // Both listener removals sit inside try so that super.onDestroy still runs if a removal
    // throws.
    try {
      EventsMultiplexer.removeListenerSafe(myIssue, listener);
      EventsMultiplexer.removeListenerSafe("PersistentEvent", eventListener);
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Errors thrown by event handlers go to WorkflowExceptionHandler. Its callback ignores the issue
   * it is given and redraws this page through refreshIssueContent. The transactional flag is not
   * consulted.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    WorkflowExceptionHandler.handle(exception, new _FunctionTypes._void_P1_E0<Entity>() {

      public void invoke(Entity issue) {
        refreshIssueContent();
      }

    });
  }

  /**
   * Writes the page. For each child, it takes the instance from the previous render when the
   * builder still holds one, or creates it; then it sets fresh parameters, registers the child
   * under its ref name and builds it in place. The order of children matters. attachActions must
   * come before every child that is handed it, and the status line must come before the toolbar,
   * whose backToIssueListUrl is read from it.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Render template
    builderContext.appendIndent();
    builderContext.appendNewLine();

    // Script blocks are collected apart from the HTML. This first block creates the fsi object,
    // which the later blocks (setCommandsToolbar, init) and later server responses
    // (toggleEditMode) call on, so it must be written before them.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("fsi = new charisma.smartui.IssueSupport();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
    // The root URI is escaped with JsStringUtil.stringLiteral before it goes inside the quotes.
    // Every server value written into script below is escaped the same way.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    builderContext.appendIndent();
    // Keeps InitCommonControllerCommandFields as the first child rendered, as the HTML comment
    // written here requires.
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    final Map<String, Object> InitCommonControllerCommandFieldsParameters = new StringHashMap();

    TemplateComponent initCommonControllerCommandFieldsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent initCommonControllerCommandFields;
    // With no current component, as in a standalone render, the child is created detached and not
    // registered. The getChildrenTemplateComponents lookups below would then find nothing under
    // its name.
    if (initCommonControllerCommandFieldsParent != null) {
      initCommonControllerCommandFields = builderContext.getOldChildTemplateComponent("InitCommonControllerCommandFields");
      if (initCommonControllerCommandFields == null) {
        initCommonControllerCommandFields = new InitCommonControllerCommandFields_HtmlTemplateComponent(initCommonControllerCommandFieldsParent, "InitCommonControllerCommandFields", InitCommonControllerCommandFieldsParameters);
      } else {
        initCommonControllerCommandFields.setTemplateParameters(InitCommonControllerCommandFieldsParameters);
      }
    } else {
      initCommonControllerCommandFields = new InitCommonControllerCommandFields_HtmlTemplateComponent(null, null, null, InitCommonControllerCommandFieldsParameters);
    }
    initCommonControllerCommandFields.setRefName("InitCommonControllerCommandFields");
    TemplateComponent initCommonControllerCommandFieldsContainer = builderContext.getCurrentTemplateComponent();
    if (initCommonControllerCommandFieldsContainer != null) {
      initCommonControllerCommandFieldsContainer.addChildTemplateComponent(initCommonControllerCommandFields.getTemplateName(), initCommonControllerCommandFields);
    }
    TemplateComponent.buildTemplateComponent(initCommonControllerCommandFields, builderContext);
    final Map<String, Object> AttachActionsParameters = new StringHashMap();

    // AttachActions gets onAttachAdd as its default callback. Any attachment added through it
    // therefore refreshes whichever attachment panel onAttach picks at that moment.
    MapSequence.fromMap(AttachActionsParameters).put("defaultCallback", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onAttachAdd());

    TemplateComponent attachActionsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent attachActions;
    if (attachActionsParent != null) {
      attachActions = builderContext.getOldChildTemplateComponent("attachActions");
      if (attachActions == null) {
        attachActions = new AttachActions_HtmlTemplateComponent(attachActionsParent, "attachActions", AttachActionsParameters);
      } else {
        attachActions.setTemplateParameters(AttachActionsParameters);
      }
    } else {
      attachActions = new AttachActions_HtmlTemplateComponent(null, null, null, AttachActionsParameters);
    }
    attachActions.setRefName("attachActions");
    TemplateComponent attachActionsContainer = builderContext.getCurrentTemplateComponent();
    if (attachActionsContainer != null) {
      attachActionsContainer.addChildTemplateComponent(attachActions.getTemplateName(), attachActions);
    }
    TemplateComponent.buildTemplateComponent(attachActions, builderContext);

    final Map<String, Object> HeaderNewParameters = new StringHashMap();

    MapSequence.fromMap(HeaderNewParameters).put("filterData", filterData);
    MapSequence.fromMap(HeaderNewParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
    // The header receives two callbacks. Its new-issue action toggles the new-issue pane, and its
    // existing-draft action reopens the pane with a chosen draft id.
    MapSequence.fromMap(HeaderNewParameters).put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueClick());
    MapSequence.fromMap(HeaderNewParameters).put("onExistingDraftClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showExistingDraft());

    TemplateComponent headerNewParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent headerNew;
    if (headerNewParent != null) {
      headerNew = builderContext.getOldChildTemplateComponent("h");
      if (headerNew == null) {
        headerNew = new HeaderNew_HtmlTemplateComponent(headerNewParent, "h", HeaderNewParameters);
      } else {
        headerNew.setTemplateParameters(HeaderNewParameters);
      }
    } else {
      headerNew = new HeaderNew_HtmlTemplateComponent(null, null, null, HeaderNewParameters);
    }
    headerNew.setRefName("h");
    TemplateComponent headerNewContainer = builderContext.getCurrentTemplateComponent();
    if (headerNewContainer != null) {
      headerNewContainer.addChildTemplateComponent(headerNew.getTemplateName(), headerNew);
    }
    TemplateComponent.buildTemplateComponent(headerNew, builderContext);
    final Map<String, Object> NewIssueParameters = new StringHashMap();

    MapSequence.fromMap(NewIssueParameters).put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    MapSequence.fromMap(NewIssueParameters).put("onFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    // attachActions is looked up from this component's children map rather than from a local
    // variable. The lookup only succeeds because the AttachActions child was registered above
    // under that name.
    MapSequence.fromMap(NewIssueParameters).put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
    MapSequence.fromMap(NewIssueParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
    // Each time the pane reports a draft update, the draft id is stored in the client's page state
    // through getDraftUpdated.
    MapSequence.fromMap(NewIssueParameters).put("draftUpdated", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());

    TemplateComponent newIssueParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent newIssue;
    if (newIssueParent != null) {
      newIssue = builderContext.getOldChildTemplateComponent("ni");
      if (newIssue == null) {
        newIssue = new NewIssue_HtmlTemplateComponent(newIssueParent, "ni", NewIssueParameters);
      } else {
        newIssue.setTemplateParameters(NewIssueParameters);
      }
    } else {
      newIssue = new NewIssue_HtmlTemplateComponent(null, null, null, NewIssueParameters);
    }
    newIssue.setRefName("ni");
    TemplateComponent newIssueContainer = builderContext.getCurrentTemplateComponent();
    if (newIssueContainer != null) {
      newIssueContainer.addChildTemplateComponent(newIssue.getTemplateName(), newIssue);
    }
    new AbstractWrapper(newIssue) {
      public boolean shouldRenderUnWrapped(TBuilderContext builder) {

        return false;
      }

    };
    TemplateComponent.buildTemplateComponent(newIssue, builderContext);
    builderContext.appendIndent();
    /* render div */
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      // The main panel gets the ref path and a checked, HTML-escaped id for "mainPanel".
      // setNewIssueVisible later finds this widget by that name to hide or show it.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mainPanel"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mainPanel")})));
      builderContext.append("\"");
    }
    builderContext.append(" class=\"fsi-layout container container_width container_padding\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    final Map<String, Object> SearchBarParameters = new StringHashMap();

    MapSequence.fromMap(SearchBarParameters).put("searchRequest", searchRequest);
    MapSequence.fromMap(SearchBarParameters).put("filterData", filterData);
    // The search bar gets a provider instead of the dialog. The EditWatchFolderDialog child is
    // built later in this method, so the provider looks it up only when it is called.
    MapSequence.fromMap(SearchBarParameters).put("editFolderDialog", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());

    TemplateComponent searchBarParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent searchBar;
    if (searchBarParent != null) {
      searchBar = builderContext.getOldChildTemplateComponent("sp");
      if (searchBar == null) {
        searchBar = new SearchBar_HtmlTemplateComponent(searchBarParent, "sp", SearchBarParameters);
      } else {
        searchBar.setTemplateParameters(SearchBarParameters);
      }
    } else {
      searchBar = new SearchBar_HtmlTemplateComponent(null, null, null, SearchBarParameters);
    }
    searchBar.setRefName("sp");
    TemplateComponent searchBarContainer = builderContext.getCurrentTemplateComponent();
    if (searchBarContainer != null) {
      searchBarContainer.addChildTemplateComponent(searchBar.getTemplateName(), searchBar);
    }
    TemplateComponent.buildTemplateComponent(searchBar, builderContext);
    builderContext.appendIndent();

    builderContext.append("<div class=\"content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    /* render div */
    builderContext.append("<div");
    {
      builderContext.append(" cn=\"");
      // The top toolbar container is named "northToolabr". The script below and the widget lookup
      // use this exact spelling, so the names must stay in step.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("northToolabr"));
      builderContext.append("\"");

      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("northToolabr")})));
      builderContext.append("\"");
    }
    builderContext.append(" class=\"fsi-top-toolbar\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    final Map<String, Object> FullScreenStatusLineParameters = new StringHashMap();

    MapSequence.fromMap(FullScreenStatusLineParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(FullScreenStatusLineParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
    // resultsPerPage comes from the stored search request and may be null if that property is
    // unset.
    MapSequence.fromMap(FullScreenStatusLineParameters).put("resultsPerPage", PrimitiveAssociationSemantics.get(searchRequest, "resultsPerPage", Integer.class, null));
    MapSequence.fromMap(FullScreenStatusLineParameters).put("fromIssueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
    MapSequence.fromMap(FullScreenStatusLineParameters).put("folder", filterData.getFolder());
    // expectedIndex is null when the page was not reached from a fetched query.
    MapSequence.fromMap(FullScreenStatusLineParameters).put("expectedIndex", expectedIndex);

    TemplateComponent fullScreenStatusLineParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent fullScreenStatusLine;
    if (fullScreenStatusLineParent != null) {
      fullScreenStatusLine = builderContext.getOldChildTemplateComponent("sl");
      if (fullScreenStatusLine == null) {
        fullScreenStatusLine = new FullScreenStatusLine_HtmlTemplateComponent(fullScreenStatusLineParent, "sl", FullScreenStatusLineParameters);
      } else {
        fullScreenStatusLine.setTemplateParameters(FullScreenStatusLineParameters);
      }
    } else {
      fullScreenStatusLine = new FullScreenStatusLine_HtmlTemplateComponent(null, null, null, FullScreenStatusLineParameters);
    }
    fullScreenStatusLine.setRefName("sl");
    TemplateComponent fullScreenStatusLineContainer = builderContext.getCurrentTemplateComponent();
    if (fullScreenStatusLineContainer != null) {
      fullScreenStatusLineContainer.addChildTemplateComponent(fullScreenStatusLine.getTemplateName(), fullScreenStatusLine);
    }
    TemplateComponent.buildTemplateComponent(fullScreenStatusLine, builderContext);
    final Map<String, Object> ToolbarParameters = new StringHashMap();

    MapSequence.fromMap(ToolbarParameters).put("issue", this.myIssue);
    // Adds a modifier class when the user's profile puts properties on the left. true gives
    // "fsi-view-toolbar fsi-view-toolbar_props-on-the-left"; false gives "fsi-view-toolbar". The
    // flag is unboxed, so the profile value must not be null.
    MapSequence.fromMap(ToolbarParameters).put("cssClass", "fsi-view-toolbar" + (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null)).booleanValue() ? " fsi-view-toolbar_props-on-the-left" : ""));
    // Read from the status-line child built just above. Moving the toolbar before the status line
    // would make this lookup return null and the call fail.
    MapSequence.fromMap(ToolbarParameters).put("backToIssueListUrl", ((FullScreenStatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("sl")).getBackToIssueListUrl());
    MapSequence.fromMap(ToolbarParameters).put("backToIssueListServer", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backToIssueListServer());
    // Captures editMode at render time. Later toggles go through setEditMode, which refreshes the
    // container and calls fsi.toggleEditMode without re-rendering the toolbar.
    MapSequence.fromMap(ToolbarParameters).put("edit", editMode);
    MapSequence.fromMap(ToolbarParameters).put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));

    TemplateComponent toolbarParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent toolbar;
    if (toolbarParent != null) {
      toolbar = builderContext.getOldChildTemplateComponent("tb");
      if (toolbar == null) {
        toolbar = new Toolbar_HtmlTemplateComponent(toolbarParent, "tb", ToolbarParameters);
      } else {
        toolbar.setTemplateParameters(ToolbarParameters);
      }
    } else {
      toolbar = new Toolbar_HtmlTemplateComponent(null, null, null, ToolbarParameters);
    }
    toolbar.setRefName("tb");
    TemplateComponent toolbarContainer = builderContext.getCurrentTemplateComponent();
    if (toolbarContainer != null) {
      toolbarContainer.addChildTemplateComponent(toolbar.getTemplateName(), toolbar);
    }
    TemplateComponent.buildTemplateComponent(toolbar, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("fsi.setCommandsToolbar(cr.findGlobal(\"");
    // Hands the client the top toolbar element, found by its global widget id.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "northToolabr"))));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();

    // The clipboard subscription is written only when attachments may be created on the issue.
    // Each clipboard event then calls methodCall_onAttach with no parameters.
    if (IssueAttachmentImpl.canCreateAttachment(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)) {
      builderContext.appendIndent();
      builderContext.appendNewLine();

      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("ClipboardUtils.getInstance().subscribe(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onAttach")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"content content_fsi\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    final Map<String, Object> IssueSubcontentParameters = new StringHashMap();

    MapSequence.fromMap(IssueSubcontentParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(IssueSubcontentParameters).put("onProjectChange", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onProjectChange());
    MapSequence.fromMap(IssueSubcontentParameters).put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
    // Tells the sidebar it is rendered inside the full-screen issue view.
    MapSequence.fromMap(IssueSubcontentParameters).put("fsi", true);
    // Flipping the sidebar side reloads the whole window through onFlipProperties.
    MapSequence.fromMap(IssueSubcontentParameters).put("onFlipProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
    MapSequence.fromMap(IssueSubcontentParameters).put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
    MapSequence.fromMap(IssueSubcontentParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
    MapSequence.fromMap(IssueSubcontentParameters).put("voteChanged", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());

    TemplateComponent issueSubcontentParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueSubcontent;
    if (issueSubcontentParent != null) {
      issueSubcontent = builderContext.getOldChildTemplateComponent("is");
      if (issueSubcontent == null) {
        issueSubcontent = new IssueSubcontent_HtmlTemplateComponent(issueSubcontentParent, "is", IssueSubcontentParameters);
      } else {
        issueSubcontent.setTemplateParameters(IssueSubcontentParameters);
      }
    } else {
      issueSubcontent = new IssueSubcontent_HtmlTemplateComponent(null, null, null, IssueSubcontentParameters);
    }
    issueSubcontent.setRefName("is");
    TemplateComponent issueSubcontentContainer = builderContext.getCurrentTemplateComponent();
    if (issueSubcontentContainer != null) {
      issueSubcontentContainer.addChildTemplateComponent(issueSubcontent.getTemplateName(), issueSubcontent);
    }
    TemplateComponent.buildTemplateComponent(issueSubcontent, builderContext);
    builderContext.appendIndent();

    // The center div opens without a newline and closes right after the IssueContent child, so
    // that child is its only content.
    builderContext.append("<div class=\"center\">");
    final Map<String, Object> IssueContentParameters = new StringHashMap();

    MapSequence.fromMap(IssueContentParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(IssueContentParameters).put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
    MapSequence.fromMap(IssueContentParameters).put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    MapSequence.fromMap(IssueContentParameters).put("searchRequest", searchRequest);
    MapSequence.fromMap(IssueContentParameters).put("filterData", filterData);
    // Passes the same IssuesView held in view, which the update listener re-initialises on link
    // changes.
    MapSequence.fromMap(IssueContentParameters).put("permittedLinkedIssues", view);
    // The content child can ask for the visibility combo to be redrawn through refreshProperties.
    MapSequence.fromMap(IssueContentParameters).put("refreshProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
    MapSequence.fromMap(IssueContentParameters).put("attachmentActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
    MapSequence.fromMap(IssueContentParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
    MapSequence.fromMap(IssueContentParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
    MapSequence.fromMap(IssueContentParameters).put("expectedIndex", expectedIndex);
    MapSequence.fromMap(IssueContentParameters).put("issueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));

    TemplateComponent issueContentParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueContent;
    if (issueContentParent != null) {
      issueContent = builderContext.getOldChildTemplateComponent("ic");
      if (issueContent == null) {
        issueContent = new IssueContent_HtmlTemplateComponent(issueContentParent, "ic", IssueContentParameters);
      } else {
        issueContent.setTemplateParameters(IssueContentParameters);
      }
    } else {
      issueContent = new IssueContent_HtmlTemplateComponent(null, null, null, IssueContentParameters);
    }
    issueContent.setRefName("ic");
    TemplateComponent issueContentContainer = builderContext.getCurrentTemplateComponent();
    if (issueContentContainer != null) {
      issueContentContainer.addChildTemplateComponent(issueContent.getTemplateName(), issueContent);
    }
    TemplateComponent.buildTemplateComponent(issueContent, builderContext);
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
    {
      final Map<String, Object> EditWatchFolderDialogParameters = new StringHashMap();

      // After the dialog saves or deletes a folder, getFolderEditionHandler decides whether the
      // filter and search bar are refreshed.
      MapSequence.fromMap(EditWatchFolderDialogParameters).put("onSaveOrDelete", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFolderEditionHandler());
      MapSequence.fromMap(EditWatchFolderDialogParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);

      TemplateComponent editWatchFolderDialogParent = builderContext.getCurrentTemplateComponent();
      TemplateComponent editWatchFolderDialog;
      if (editWatchFolderDialogParent != null) {
        editWatchFolderDialog = builderContext.getOldChildTemplateComponent("ewfd");
        if (editWatchFolderDialog == null) {
          editWatchFolderDialog = new EditWatchFolderDialog_HtmlTemplateComponent(editWatchFolderDialogParent, "ewfd", EditWatchFolderDialogParameters);
        } else {
          editWatchFolderDialog.setTemplateParameters(EditWatchFolderDialogParameters);
        }
      } else {
        editWatchFolderDialog = new EditWatchFolderDialog_HtmlTemplateComponent(null, null, null, EditWatchFolderDialogParameters);
      }
      editWatchFolderDialog.setRefName("ewfd");
      TemplateComponent editWatchFolderDialogContainer = builderContext.getCurrentTemplateComponent();
      if (editWatchFolderDialogContainer != null) {
        editWatchFolderDialogContainer.addChildTemplateComponent(editWatchFolderDialog.getTemplateName(), editWatchFolderDialog);
      }
      new AbstractWrapper(editWatchFolderDialog) {
        public boolean shouldRenderUnWrapped(TBuilderContext builder) {

          return false;
        }

      };
      TemplateComponent.buildTemplateComponent(editWatchFolderDialog, builderContext);
    }

    final Map<String, Object> CommandDialogParameters = new StringHashMap();

    // After a command runs, onCommandSubmit either redirects away from a deleted issue or redraws
    // the content.
    MapSequence.fromMap(CommandDialogParameters).put("onSubmit", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
    MapSequence.fromMap(CommandDialogParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);

    TemplateComponent commandDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent commandDialog;
    if (commandDialogParent != null) {
      commandDialog = builderContext.getOldChildTemplateComponent("cd");
      if (commandDialog == null) {
        commandDialog = new CommandDialog_HtmlTemplateComponent(commandDialogParent, "cd", CommandDialogParameters);
      } else {
        commandDialog.setTemplateParameters(CommandDialogParameters);
      }
    } else {
      commandDialog = new CommandDialog_HtmlTemplateComponent(null, null, null, CommandDialogParameters);
    }
    commandDialog.setRefName("cd");
    TemplateComponent commandDialogContainer = builderContext.getCurrentTemplateComponent();
    if (commandDialogContainer != null) {
      commandDialogContainer.addChildTemplateComponent(commandDialog.getTemplateName(), commandDialog);
    }
    TemplateComponent.buildTemplateComponent(commandDialog, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();

    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Drag-and-drop upload passes the target issue id and whether it is a draft to
    // methodCall_onUpload, with preventDoubleSubmit set. The current window id is given to
    // initDragUpload as its second argument.
    builderContext.append("fsi.initDragUpload(function (issueId, isDraft) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
    builderContext.append("\", {__param__issue: issueId, __param__isDraft: isDraft}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, \"");
    builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The new-subtask handler sends this issue and __param__inward false. newIssueClickAndLink
    // then links with link(issue, draft), making the draft the outward end.
    builderContext.append("fsi.setNewSubtaskHandler(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueClickAndLink")));
    builderContext.append("\", {__param__issue: \"");
    builderContext.append(JsStringUtil.stringLiteral((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)));
    builderContext.append("\", __param__inward: false});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var issueDescription = ");
    // issueDescription holds the description widget only when the description text is non-empty;
    // otherwise it is null. An empty description writes "var issueDescription = false
    // ?cr.findGlobal(...) :null".
    builderContext.append(Boolean.toString(Issue_RootHtmlTemplateComponent.isNotEmptyDescription(PrimitiveAssociationSemantics.getBlobAsString(myIssue, "description"))));
    builderContext.append(" ?cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ic"), "icr"), "d"), "description"))));
    builderContext.append("\", []) :null;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Initialises fsi with the issue's entity id and readable id, the edit and back buttons from
    // the toolbar, and the issue-tabs widget. internalReloadUrl rebuilds this page's URL from
    // issueId, projectKey and query only; replyTo and preventRedirect are left out.
    builderContext.append("fsi.init({issueId: \"");
    builderContext.append(JsStringUtil.stringLiteral((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)));
    builderContext.append("\", issueIdPresentation: \"");
    builderContext.append(JsStringUtil.stringLiteral(((IssueImpl) DnqUtils.getPersistentClassInstance(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue, "Issue")).getId(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue)));
    builderContext.append("\", editButton: $(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tb"), "editIssueLink"))));
    builderContext.append("\", [])), goBackButton: $(cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "tb"), "backToSearch"))));
    builderContext.append("\", [])), internalReloadUrl: \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
    builderContext.append("\", issueTabs: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "ic"), "it"), "issueTabs"))));
    builderContext.append("\", [])});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("fsi.commentsList.focusHashComment();");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("var issueLinksAmount = ");
    // Counts the permitted linked issues for the links counter. With allowRegularUiUpdate the text
    // is the bare number, otherwise it is wrapped. For example, 3 shows "3" or " (3)", and 0 shows
    // an empty text. The update listener rewrites the same counter from view.getSize().
    builderContext.append(String.valueOf(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).view.getPermittedIssuesSize()));
    builderContext.append(";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(\"#\" + \"issueLinksCount\").text(issueLinksAmount > 0 ?(");
    builderContext.append(Boolean.toString(allowRegularUiUpdate));
    builderContext.append(" ?issueLinksAmount :' (' + issueLinksAmount + ')') :\"\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.TextCopier.init(\"");
    // The copier resource URI is passed with false as the second argument of
    // getClasspathResourceUri, and allowRegularUiUpdate is passed on to TextCopier.init.
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getClasspathResourceUri("/clipboard/copier.swf", false)));
    builderContext.append("\", true, ");
    builderContext.append(Boolean.toString(allowRegularUiUpdate));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
  }

  /**
   * Builds the same children as renderTemplate, with the same parameters and in the same order,
   * but writes no output. It registers a reused or new child directly on its parent, and uses the
   * single-map constructors when there is no parent. Any change to a child or to its parameters
   * has to be made in both methods.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Preinitialize children templates
    final Map<String, Object> InitCommonControllerCommandFieldsParameters = new StringHashMap();

    TemplateComponent initCommonControllerCommandFieldsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent initCommonControllerCommandFields;
    if (initCommonControllerCommandFieldsParent != null) {
      initCommonControllerCommandFields = builderContext.getOldChildTemplateComponent("InitCommonControllerCommandFields");
      if (initCommonControllerCommandFields != null) {
        initCommonControllerCommandFields.setTemplateParameters(InitCommonControllerCommandFieldsParameters);
      } else {
        initCommonControllerCommandFields = new InitCommonControllerCommandFields_HtmlTemplateComponent(initCommonControllerCommandFieldsParent, "InitCommonControllerCommandFields", InitCommonControllerCommandFieldsParameters);
      }
      initCommonControllerCommandFieldsParent.addChildTemplateComponent(initCommonControllerCommandFields.getTemplateName(), initCommonControllerCommandFields);
    } else {
      initCommonControllerCommandFields = new InitCommonControllerCommandFields_HtmlTemplateComponent(InitCommonControllerCommandFieldsParameters);
    }
    TemplateComponent.buildComponentTree(initCommonControllerCommandFields, builderContext);
    final Map<String, Object> AttachActionsParameters = new StringHashMap();

    MapSequence.fromMap(AttachActionsParameters).put("defaultCallback", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onAttachAdd());

    TemplateComponent attachActionsParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent attachActions;
    if (attachActionsParent != null) {
      attachActions = builderContext.getOldChildTemplateComponent("attachActions");
      if (attachActions != null) {
        attachActions.setTemplateParameters(AttachActionsParameters);
      } else {
        attachActions = new AttachActions_HtmlTemplateComponent(attachActionsParent, "attachActions", AttachActionsParameters);
      }
      attachActionsParent.addChildTemplateComponent(attachActions.getTemplateName(), attachActions);
    } else {
      attachActions = new AttachActions_HtmlTemplateComponent(AttachActionsParameters);
    }
    // AttachActions is built before NewIssue, Toolbar, IssueSubcontent and IssueContent because
    // each of them reads it from the children map.
    TemplateComponent.buildComponentTree(attachActions, builderContext);

    final Map<String, Object> HeaderNewParameters = new StringHashMap();

    MapSequence.fromMap(HeaderNewParameters).put("filterData", filterData);
    MapSequence.fromMap(HeaderNewParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
    MapSequence.fromMap(HeaderNewParameters).put("onNewIssueClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueClick());
    MapSequence.fromMap(HeaderNewParameters).put("onExistingDraftClick", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).showExistingDraft());

    TemplateComponent headerNewParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent headerNew;
    if (headerNewParent != null) {
      headerNew = builderContext.getOldChildTemplateComponent("h");
      if (headerNew != null) {
        headerNew.setTemplateParameters(HeaderNewParameters);
      } else {
        headerNew = new HeaderNew_HtmlTemplateComponent(headerNewParent, "h", HeaderNewParameters);
      }
      headerNewParent.addChildTemplateComponent(headerNew.getTemplateName(), headerNew);
    } else {
      headerNew = new HeaderNew_HtmlTemplateComponent(HeaderNewParameters);
    }
    TemplateComponent.buildComponentTree(headerNew, builderContext);
    final Map<String, Object> NewIssueParameters = new StringHashMap();

    MapSequence.fromMap(NewIssueParameters).put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
    MapSequence.fromMap(NewIssueParameters).put("onFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
    MapSequence.fromMap(NewIssueParameters).put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
    MapSequence.fromMap(NewIssueParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
    MapSequence.fromMap(NewIssueParameters).put("draftUpdated", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());

    TemplateComponent newIssueParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent newIssue;
    if (newIssueParent != null) {
      newIssue = builderContext.getOldChildTemplateComponent("ni");
      if (newIssue != null) {
        newIssue.setTemplateParameters(NewIssueParameters);
      } else {
        newIssue = new NewIssue_HtmlTemplateComponent(newIssueParent, "ni", NewIssueParameters);
      }
      newIssueParent.addChildTemplateComponent(newIssue.getTemplateName(), newIssue);
    } else {
      newIssue = new NewIssue_HtmlTemplateComponent(NewIssueParameters);
    }
    TemplateComponent.buildComponentTree(newIssue, builderContext);
    final Map<String, Object> SearchBarParameters = new StringHashMap();

    MapSequence.fromMap(SearchBarParameters).put("searchRequest", searchRequest);
    MapSequence.fromMap(SearchBarParameters).put("filterData", filterData);
    MapSequence.fromMap(SearchBarParameters).put("editFolderDialog", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());

    TemplateComponent searchBarParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent searchBar;
    if (searchBarParent != null) {
      searchBar = builderContext.getOldChildTemplateComponent("sp");
      if (searchBar != null) {
        searchBar.setTemplateParameters(SearchBarParameters);
      } else {
        searchBar = new SearchBar_HtmlTemplateComponent(searchBarParent, "sp", SearchBarParameters);
      }
      searchBarParent.addChildTemplateComponent(searchBar.getTemplateName(), searchBar);
    } else {
      searchBar = new SearchBar_HtmlTemplateComponent(SearchBarParameters);
    }
    // The search bar again receives only the dialog provider, since EditWatchFolderDialog is built
    // near the end of this method.
    TemplateComponent.buildComponentTree(searchBar, builderContext);
    final Map<String, Object> FullScreenStatusLineParameters = new StringHashMap();

    MapSequence.fromMap(FullScreenStatusLineParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(FullScreenStatusLineParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
    MapSequence.fromMap(FullScreenStatusLineParameters).put("resultsPerPage", PrimitiveAssociationSemantics.get(searchRequest, "resultsPerPage", Integer.class, null));
    MapSequence.fromMap(FullScreenStatusLineParameters).put("fromIssueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));
    MapSequence.fromMap(FullScreenStatusLineParameters).put("folder", filterData.getFolder());
    MapSequence.fromMap(FullScreenStatusLineParameters).put("expectedIndex", expectedIndex);

    TemplateComponent fullScreenStatusLineParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent fullScreenStatusLine;
    if (fullScreenStatusLineParent != null) {
      fullScreenStatusLine = builderContext.getOldChildTemplateComponent("sl");
      if (fullScreenStatusLine != null) {
        fullScreenStatusLine.setTemplateParameters(FullScreenStatusLineParameters);
      } else {
        fullScreenStatusLine = new FullScreenStatusLine_HtmlTemplateComponent(fullScreenStatusLineParent, "sl", FullScreenStatusLineParameters);
      }
      fullScreenStatusLineParent.addChildTemplateComponent(fullScreenStatusLine.getTemplateName(), fullScreenStatusLine);
    } else {
      fullScreenStatusLine = new FullScreenStatusLine_HtmlTemplateComponent(FullScreenStatusLineParameters);
    }
    TemplateComponent.buildComponentTree(fullScreenStatusLine, builderContext);
    final Map<String, Object> ToolbarParameters = new StringHashMap();

    MapSequence.fromMap(ToolbarParameters).put("issue", this.myIssue);
    MapSequence.fromMap(ToolbarParameters).put("cssClass", "fsi-view-toolbar" + (((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null)).booleanValue() ? " fsi-view-toolbar_props-on-the-left" : ""));
    // As in renderTemplate, the status line must already be registered under its name here, or
    // this lookup fails.
    MapSequence.fromMap(ToolbarParameters).put("backToIssueListUrl", ((FullScreenStatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("sl")).getBackToIssueListUrl());
    MapSequence.fromMap(ToolbarParameters).put("backToIssueListServer", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).backToIssueListServer());
    MapSequence.fromMap(ToolbarParameters).put("edit", editMode);
    MapSequence.fromMap(ToolbarParameters).put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));

    TemplateComponent toolbarParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent toolbar;
    if (toolbarParent != null) {
      toolbar = builderContext.getOldChildTemplateComponent("tb");
      if (toolbar != null) {
        toolbar.setTemplateParameters(ToolbarParameters);
      } else {
        toolbar = new Toolbar_HtmlTemplateComponent(toolbarParent, "tb", ToolbarParameters);
      }
      toolbarParent.addChildTemplateComponent(toolbar.getTemplateName(), toolbar);
    } else {
      toolbar = new Toolbar_HtmlTemplateComponent(ToolbarParameters);
    }
    TemplateComponent.buildComponentTree(toolbar, builderContext);
    final Map<String, Object> IssueSubcontentParameters = new StringHashMap();

    MapSequence.fromMap(IssueSubcontentParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(IssueSubcontentParameters).put("onProjectChange", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onProjectChange());
    MapSequence.fromMap(IssueSubcontentParameters).put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
    MapSequence.fromMap(IssueSubcontentParameters).put("fsi", true);
    MapSequence.fromMap(IssueSubcontentParameters).put("onFlipProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onFlipProperties());
    MapSequence.fromMap(IssueSubcontentParameters).put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
    MapSequence.fromMap(IssueSubcontentParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
    MapSequence.fromMap(IssueSubcontentParameters).put("voteChanged", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).voteChanged());

    TemplateComponent issueSubcontentParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueSubcontent;
    if (issueSubcontentParent != null) {
      issueSubcontent = builderContext.getOldChildTemplateComponent("is");
      if (issueSubcontent != null) {
        issueSubcontent.setTemplateParameters(IssueSubcontentParameters);
      } else {
        issueSubcontent = new IssueSubcontent_HtmlTemplateComponent(issueSubcontentParent, "is", IssueSubcontentParameters);
      }
      issueSubcontentParent.addChildTemplateComponent(issueSubcontent.getTemplateName(), issueSubcontent);
    } else {
      issueSubcontent = new IssueSubcontent_HtmlTemplateComponent(IssueSubcontentParameters);
    }
    TemplateComponent.buildComponentTree(issueSubcontent, builderContext);
    final Map<String, Object> IssueContentParameters = new StringHashMap();

    MapSequence.fromMap(IssueContentParameters).put("issue", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).myIssue);
    MapSequence.fromMap(IssueContentParameters).put("onEditFinish", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onEditFinish());
    MapSequence.fromMap(IssueContentParameters).put("replyTo", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("replyTo"));
    MapSequence.fromMap(IssueContentParameters).put("searchRequest", searchRequest);
    MapSequence.fromMap(IssueContentParameters).put("filterData", filterData);
    MapSequence.fromMap(IssueContentParameters).put("permittedLinkedIssues", view);
    MapSequence.fromMap(IssueContentParameters).put("refreshProperties", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshProperties());
    MapSequence.fromMap(IssueContentParameters).put("attachmentActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent())).get("attachActions"));
    MapSequence.fromMap(IssueContentParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);
    MapSequence.fromMap(IssueContentParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("query"));
    MapSequence.fromMap(IssueContentParameters).put("expectedIndex", expectedIndex);
    MapSequence.fromMap(IssueContentParameters).put("issueId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueId"));

    TemplateComponent issueContentParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueContent;
    if (issueContentParent != null) {
      issueContent = builderContext.getOldChildTemplateComponent("ic");
      if (issueContent != null) {
        issueContent.setTemplateParameters(IssueContentParameters);
      } else {
        issueContent = new IssueContent_HtmlTemplateComponent(issueContentParent, "ic", IssueContentParameters);
      }
      issueContentParent.addChildTemplateComponent(issueContent.getTemplateName(), issueContent);
    } else {
      issueContent = new IssueContent_HtmlTemplateComponent(IssueContentParameters);
    }
    TemplateComponent.buildComponentTree(issueContent, builderContext);
    final Map<String, Object> EditWatchFolderDialogParameters = new StringHashMap();

    MapSequence.fromMap(EditWatchFolderDialogParameters).put("onSaveOrDelete", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFolderEditionHandler());
    MapSequence.fromMap(EditWatchFolderDialogParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);

    TemplateComponent editWatchFolderDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent editWatchFolderDialog;
    if (editWatchFolderDialogParent != null) {
      editWatchFolderDialog = builderContext.getOldChildTemplateComponent("ewfd");
      if (editWatchFolderDialog != null) {
        editWatchFolderDialog.setTemplateParameters(EditWatchFolderDialogParameters);
      } else {
        editWatchFolderDialog = new EditWatchFolderDialog_HtmlTemplateComponent(editWatchFolderDialogParent, "ewfd", EditWatchFolderDialogParameters);
      }
      editWatchFolderDialogParent.addChildTemplateComponent(editWatchFolderDialog.getTemplateName(), editWatchFolderDialog);
    } else {
      editWatchFolderDialog = new EditWatchFolderDialog_HtmlTemplateComponent(EditWatchFolderDialogParameters);
    }
    TemplateComponent.buildComponentTree(editWatchFolderDialog, builderContext);
    final Map<String, Object> CommandDialogParameters = new StringHashMap();

    MapSequence.fromMap(CommandDialogParameters).put("onSubmit", ((Issue_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
    MapSequence.fromMap(CommandDialogParameters).put("allowRegularUiUpdate", allowRegularUiUpdate);

    TemplateComponent commandDialogParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent commandDialog;
    if (commandDialogParent != null) {
      commandDialog = builderContext.getOldChildTemplateComponent("cd");
      if (commandDialog != null) {
        commandDialog.setTemplateParameters(CommandDialogParameters);
      } else {
        commandDialog = new CommandDialog_HtmlTemplateComponent(commandDialogParent, "cd", CommandDialogParameters);
      }
      commandDialogParent.addChildTemplateComponent(commandDialog.getTemplateName(), commandDialog);
    } else {
      commandDialog = new CommandDialog_HtmlTemplateComponent(CommandDialogParameters);
    }
    TemplateComponent.buildComponentTree(commandDialog, builderContext);
  }

  /**
   * Reuses the header's toggle callback with the subtask link prototype. The call opens the pane
   * when it is closed and closes it when it is open. When a draft results, it is linked to myIssue
   * in the direction given by isInward.
   */
  public void newIssueClickAndLink(final Entity targetIssue, final boolean isInward) {
    _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> clb = newIssueClick();
    clb.invoke(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), targetIssue, isInward);
  }

  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssueClick() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Boolean>() {

      // Toggles by inverting the pane's current visibility. With no draft id, setNewIssueVisible
      // falls back to the pane's own draft when it opens.
      public void invoke(Entity linkPrototype, Entity selectedLinkedIssue, Boolean isInward) {
        setNewIssueVisible(!(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible()), true, linkPrototype, isInward, null);
      }

    };
  }

  public _FunctionTypes._void_P0_E0 onCommandSubmit() {
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // A command may remove or delete the issue. If the entity is removed or its deleted flag
        // is true, the page redirects to the current folder's URL with the query; otherwise the
        // content is redrawn. The deleted flag is unboxed and must not be null.
        if (EntityOperations.isRemoved(myIssue) || ((Boolean) PrimitiveAssociationSemantics.get(myIssue, "deleted", Boolean.class, null))) {
          Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, SpecialFolders.getUrl(filterData.getFolder(), (String) getTemplateParameters().get("query"))));
        } else {
          refreshIssueContent();
        }
      }

    };
  }

  public _FunctionTypes._void_P1_E0<? super String> getDraftUpdated() {
    // The returned callback writes the draft id into the client's page state under
    // NewIssueSwitcher.NEW_ISSUE_TOKEN each time the pane reports an updated draft. The id is
    // escaped as a string literal.
    return new _FunctionTypes._void_P1_E0<String>() {

      public void invoke(final String draftId) {
        Issue_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(charisma.smartui.NewIssueSwitcher.NEW_ISSUE_TOKEN, \"");
            builderContext.append(JsStringUtil.stringLiteral(draftId));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, Issue_RootHtmlTemplateComponent.this)));
      }

    };
  }

  /**
   * Redraws whatever is on screen. With the new-issue pane visible, only the pane is refreshed,
   * with refresh(false). Otherwise the sidebar and content are refreshed, and the toolbar too when
   * the issue's project differs from oldIssueProject. For example, a command that moves the issue
   * to another project also queues a toolbar refresh.
   */
  public void refreshIssueContent() {
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isVisible()) {
      ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).refresh(false);
    } else {
      Widget.addCommandResponseSafe((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("is"), HtmlTemplate.refresh((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("is")));
      Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")));
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(myIssue, "project"), oldIssueProject))) {
        Widget.addCommandResponseSafe((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tb"), HtmlTemplate.refresh((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tb")));
      }
    }
  }

  /**
   * Returns myIssue, reloading it from issueId when nothing is loaded or when the parameter names
   * another id. The comparison ignores case, so "abc-12" keeps an issue whose id is "ABC-12". It
   * throws PageNotFoundException with a localized message naming the id when none is found. It
   * loads the user's search request once and writes the real id into an empty issueId parameter.
   */
  public Entity getIssue() {
    if (EntityOperations.equals(myIssue, null) || (String) getTemplateParameters().get("issueId") != null && !(((String) getTemplateParameters().get("issueId")).equalsIgnoreCase(((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getId(myIssue)))) {
      myIssue = IssueImpl.fromId((String) getTemplateParameters().get("issueId"));
    }
    if (EntityOperations.equals(myIssue, null)) {
      throw new PageNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.Issue_{0}_was_not_found_or_has_been_removed", new Object[]{(String) getTemplateParameters().get("issueId")}));
    }
    if (EntityOperations.equals(searchRequest, null)) {
      searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    }
    // Set on every call, so refreshIssueContent compares against the project seen at the latest
    // getIssue, not the one seen at page entry.
    oldIssueProject = AssociationSemantics.getToOne(myIssue, "project");
    if (!(EntityOperations.equals(myIssue, null)) && isEmptyIssueId((String) getTemplateParameters().get("issueId"))) {
      getTemplateParameters().put("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).getId(myIssue));
    }
    return myIssue;
  }

  /**
   * Ends an in-place edit. On submit it checks UPDATE access with a localized message, flushes the
   * session to persist the edit, and refreshes the similar-issues tab. On cancel it reverts the
   * session, discarding unsaved changes. In both cases edit mode is switched off without focusing
   * the description.
   */
  public _FunctionTypes._void_P1_E0<? super Boolean> onEditFinish() {
    final Issue_RootHtmlTemplateComponent t = Issue_RootHtmlTemplateComponent.this;
    return new _FunctionTypes._void_P1_E0<Boolean>() {

      public void invoke(Boolean submit) {
        if (submit) {
          UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

            public Boolean invoke() {
              return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.UPDATE, myIssue);
            }

          }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.You_have_no_rights_to_update_this_issues", new Object[0]));
          // The flush happens before the refresh is queued, so the similar-issues panel re-renders
          // after the changes are written.
          DnqUtils.getCurrentTransientSession().flush();
          Widget.addCommandResponseSafe((SimilarIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("si"), HtmlTemplate.refresh((SimilarIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("si")));
        } else {
          DnqUtils.getCurrentTransientSession().revert();
        }
        t.setEditMode(false, false);
      }

    };
  }

  private _FunctionTypes._void_P0_E0 onProjectChange() {
    // On a project change, only the IssueContent child is redrawn; the sidebar and toolbar are not
    // refreshed here.
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
      }

    };
  }

  /**
   * Keeps four things in step: the editMode field, the Edit and FocusDescription flags on the
   * IssueContainer child, and the client through fsi.toggleEditMode. The container is refreshed so
   * it re-renders in the new mode. refreshOnUpload reads the field while onAttach reads the
   * container flag, so both must change together.
   */
  public void setEditMode(final boolean edit, boolean focusDescription) {
    editMode = edit;
    IssueContainer_HtmlTemplateComponent.set$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), edit);
    IssueContainer_HtmlTemplateComponent.set$FocusDescription((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), focusDescription);
    Widget.addCommandResponseSafe((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"), HtmlTemplate.refresh((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("fsi.toggleEditMode(");
        builderContext.append(Boolean.toString(edit));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }

    }, false, Issue_RootHtmlTemplateComponent.this)));
  }

  private URL getRefererUrl() {
    HttpServletRequest nativeRequest = BaseApplication.getRequest();
    String refererUrl = nativeRequest.getHeader("Referer");
    URL ref = null;
    if (refererUrl != null && refererUrl.length() > 0) {
      try {
        ref = new URL(refererUrl);
      } catch (MalformedURLException e) {
        if (log.isErrorEnabled()) {
          log.error("Can't parse referer url", e);
        }
      }
    }
    return ref;
  }

  /**
   * Deletes softly. After the DELETE access check, the issue's deleted flag is set to true rather
   * than the entity being removed. The session is flushed so the flag is stored, and the page
   * redirects to the current folder with the query, the same target onCommandSubmit uses.
   */
  public void deleteIssue() {
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(myIssue, "Issue")).isAccessible(Operation.DELETE, myIssue);
      }

    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issue_RootTemplateController.You_can_t_delete_issue", new Object[0]));

    PrimitiveAssociationSemantics.set(myIssue, "deleted", Boolean.valueOf(true), Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, SpecialFolders.getUrl(filterData.getFolder(), (String) getTemplateParameters().get("query"))));
  }

  public _FunctionTypes._void_P1_E0<? super String> showExistingDraft() {
    // Opens the pane on a chosen draft with no link prototype and without doUpdate.
    // setNewIssueVisible still falls back to the pane's draft if the id gives none.
    return new _FunctionTypes._void_P1_E0<String>() {

      public void invoke(String draftId) {
        setNewIssueVisible(true, false, null, false, draftId);
      }

    };
  }

  /**
   * Shows (v true) or hides the new-issue pane. Hiding always proceeds; showing proceeds only when
   * the pane reports isAccessible. The script sets mainPanel visible to !v, so the issue view and
   * the pane swap places, and the add-file menu gets the same inverted flag. The chosen draft is
   * then set on the pane, linked to myIssue when a prototype is given, and sent to the client.
   */
  public void setNewIssueVisible(final boolean v, boolean doUpdate, Entity linkPrototype, boolean inward, String draftId) {
    if (!(v) || ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible()) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var visible = ");
          builderContext.append(Boolean.toString(!(v)));
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "mainPanel"))));
          builderContext.append("\", [])).setVisible(visible);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }

      }, false, Issue_RootHtmlTemplateComponent.this)));
      ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(v);
      // Skipped when the toolbar has no commands part. getAddFileMenu and setAddFileMenuVisible
      // also tolerate a missing subpart or menu.
      if ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tb")).get("c") != null) {
        setAddFileMenuVisible(getAddFileMenu((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Toolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("tb")).get("c")).get("ctms")), v);
      }
      Entity draft = null;
      if (v) {
        // When showing, the draft comes from draftId. If that gives null, for example because
        // draftId is null from the header toggle, the pane's own draft is used. When hiding, draft
        // stays null and the pane's draft is cleared.
        draft = DraftUtil.getDraftFromId(draftId);
        draft = EntityOperations.equals(draft, null) ? ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).getDraft() : draft;
      }
      NewIssue_HtmlTemplateComponent.set$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"), draft);
      // Linking only happens when both a draft and a link prototype are present. The subtask path
      // supplies a prototype; showExistingDraft and hiding pass null.
      linkDraftToCurrentIssue(draft, linkPrototype, this.myIssue, inward);
      setForNewIssue(v, draft);
    }
  }

  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    // A newly created issue sends the browser to that issue's page with the current query. Any
    // other finish only hides the pane.
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {

      public void invoke(Entity resultIssue, Boolean isNew) {
        if (isNew) {
          Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issue_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(resultIssue, "Issue")).getId(resultIssue), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", (String) getTemplateParameters().get("query"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        } else {
          setNewIssueVisible(false, false, null, false, null);
        }
      }

    };
  }

  public _FunctionTypes._void_P1_E0<? super Entity> onAttachAdd() {
    // The added attachment entity is ignored; onAttach works out which panel to refresh.
    return new _FunctionTypes._void_P1_E0<Entity>() {

      public void invoke(Entity e) {
        onAttach();
      }

    };
  }

  /**
   * Picks the attachment panel that is currently shown. It is the one in the new-issue pane's
   * editor (child named from "ei" and the pane's draft) when the pane is visible, the edit-mode
   * editor's panel when the container is in edit mode, and the view-mode panel otherwise. The
   * panel is then marked to outline its last entry and refreshed.
   */
  public void onAttach() {
    AttachmentPanel_HtmlTemplateComponent atch;
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isVisible()) {
      atch = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch");
    } else if (IssueContainer_HtmlTemplateComponent.get$Edit((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr"))) {
      atch = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")).get("ei")).get("atch");
    } else {
      atch = (AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("icr")).get("ap");
    }
    // The flag is set before the refresh is queued, so it is in place when the panel re-renders.
    AttachmentPanel_HtmlTemplateComponent.set$OutlineLast(atch, true);
    Widget.addCommandResponseSafe(atch, HtmlTemplate.refresh(atch));
  }

  /**
   * Tells the client which draft the command controller works on, converted to its string form. It
   * also sets command-dialog letter catching to the inverse of visible, so an open pane gives
   * setCatchLetters(false). The "commandDialog &&" guard skips that call when the client has no
   * dialog object.
   */
  public void setForNewIssue(final boolean visible, final Entity newIssue) {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("commonController.setNewIssueId(\"");
        builderContext.append(JsStringUtil.stringLiteral((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(newIssue)));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("commandDialog && commandDialog.setCatchLetters(");
        builderContext.append(Boolean.toString(!(visible)));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }

    }, false, this)));
  }

  /**
   * Builds the synchronous update listener for myIssue. It captures the viewer at creation and
   * ignores updates seen while a different user is resident. Change queries such as
   * hasSummaryOrDescriptionChanges and hasTagsChanges are asked of the tracked old entity. A flip
   * of the resolved state redraws the whole content; otherwise only the title and description, tag
   * panels and watchers, and plugin tabs that report changes are redrawn.
   */
  private IEntityListener createListener(final IssuesView view) {
    final Entity issueViewer = CurrentUserResidence.getResident();
    final Issue_RootHtmlTemplateComponent template = Issue_RootHtmlTemplateComponent.this;
    return new EntityAdapter<Entity>() {

      @Override
      public void updatedSync(final Entity old, Entity e) {
        if (!(EntityOperations.equals(CurrentUserResidence.getResident(), issueViewer))) {
          return;
        }
        // Compares resolved state before and after the change. For example, closing an open issue
        // makes the two differ and refreshes all of IssueContent, which replaces the finer
        // refreshes below.
        if (IssueStateService.isResolved(e) != IssueStateService.isResolved(old)) {
          Widget.addCommandResponseSafe((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic"), HtmlTemplate.refresh((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")));
        } else {
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasSummaryOrDescriptionChanges(old)) {
            Widget.addCommandResponseSafe((IssueTitle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("it"), HtmlTemplate.refresh((IssueTitle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("it")));
            Widget.addCommandResponseSafe((IssueDescription_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("d"), HtmlTemplate.refresh((IssueDescription_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("d")));
          }
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasTagsChanges(issueViewer, old)) {
            Issue_RootHtmlTemplateComponent.refreshTagsPanel((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp"));
            Issue_RootHtmlTemplateComponent.refreshSecondTagsPanel((TagsPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("tp2"));
            Widget.addCommandResponseSafe((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"), HtmlTemplate.refresh((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w")));
            Issue_RootHtmlTemplateComponent.reloadIssueTabWatchers((IssueWatchersList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("iwl"));
          }
          refreshTabs(old, e);
        }
        // On link changes the shared view is re-initialised first, so the counter script and the
        // two link panels are built from the new links.
        if (IssueLinkPrototypeUtil.hasLinksChanges(old)) {
          view.init();
          template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("var size = ");
              // Uses view.getSize(), while the first render used getPermittedIssuesSize(). The
              // formatting rule is the same: 2 shows "2" or " (2)", and 0 shows ''.
              builderContext.append(String.valueOf(view.getSize()));
              builderContext.append(";");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("$(\"#\" + \"issueLinksCount\").text(size > 0 ?(");
              builderContext.append(Boolean.toString(allowRegularUiUpdate));
              builderContext.append(" ?size :' (' + size + ')') :'');");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }

          }, false, template)));
          Widget.addCommandResponseSafe((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("il"), HtmlTemplate.refresh((IssueLinks_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("it")).get("il")));
          Widget.addCommandResponseSafe((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("lp"), HtmlTemplate.refresh((LinkPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("lp")));
        }
        // Property changes are judged for the viewer captured at creation and redraw the vertical
        // properties in the sidebar.
        if (((IssueImpl) DnqUtils.getPersistentClassInstance(old, "Issue")).hasPropertiesChanges(issueViewer, old)) {
          Widget.addCommandResponseSafe((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp"), HtmlTemplate.refresh((VerticalProperties_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueSubcontent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("is")).get("vp")));
        }
        // When the comments association gained links in this change, the view-mode attachment
        // panel of the container is redrawn.
        if (!(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks((TransientEntity) old, "comments")))) {
          Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap")));
        }
        // A change to permittedGroup refreshes the visibility panel and reports whether a group is
        // now set.
        if (EntityOperations.hasChanges((TransientEntity) old, "permittedGroup")) {
          refreshVisibility((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("iv"), e);
        }
      }

    };
  }

  /**
   * Builds the asynchronous listener for new PersistentEvents. It reacts only to events on myIssue
   * whose author is not the user who opened the page, and only while the new-issue pane is absent
   * or hidden. A localized message with a Refresh link is then pushed to the client as a popup.
   */
  private IEntityListener createEventListener() {
    final Entity loggedUser = CurrentUserResidence.getResident();
    final Issue_RootHtmlTemplateComponent template = Issue_RootHtmlTemplateComponent.this;
    return new EntityAdapter<Entity>() {

      @Override
      public void addedAsync(final Entity e) {
        // nullSafeNotEquals returning false means the event's issue equals myIssue. The author
        // test uses nullSafeEquals, so an event with no author counts as made by someone else.
        if (!(nullSafeNotEquals(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(e, "PersistentEvent")).getIssue(e), myIssue)) && !(nullSafeEquals(AssociationSemantics.getToOne(e, "author"), loggedUser))) {
          // With the pane open, no popup is sent. The generated script checks the same condition
          // again on the client.
          if ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni") == null || !(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).isVisible())) {
            Event event = new SingleEvent(e);
            EventCategory category = event.getCategory();
            Event proxyEvent = category.createProxyEvent(event);
            // Visibility is checked with the opening user as a temporary principal, so a user is
            // told only of changes they may see. The finally block unsets the principal on the
            // early return as well.
            try {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(loggedUser);
              if (!(proxyEvent.isVisible())) {
                return;
              }
            } finally {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
            // msg stays null for categories that are not comments or links and have no renderer,
            // in which case nothing is sent.
            final Wrappers._T<String> msg = new Wrappers._T<String>(null);
            // A comment addition names the comment's last updater and its update time. A link
            // change gets a fixed message. Any other category with a renderer names the event
            // author and timestamp. Times are converted to the opening user's time zone and
            // printed in the humanDateTime format for the localizer's locale.
            if ((CommentsCategory) ServiceLocator.getBean("commentsCategory") == category && EntityOperations.equals(event.getType(), EventTypeImpl.ADD.get())) {
              final Entity addedComment = DnqUtils.cast(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(e, "PersistentEvent")).getTarget(e), "IssueComment");
              msg.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                public void invoke(TBuilderContext builderContext) {
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issue_RootTemplateController.New_comment_added_by_{user}_at_{time}{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<span class=\"bold\">");
                      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdatedBy(addedComment), "User")).getVisibleName(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdatedBy(addedComment))));
                      builderContext.append("</span>");
                    }

                  }, DateTimeOperations.print(DateTimeOperations.convert(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(addedComment, "IssueComment")).getUpdated(addedComment), ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).getTimeZone(loggedUser)), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    public void invoke(TBuilderContext builderContext) {
                      // The Refresh link gets the checked id "refreshIssue", which the popup
                      // script binds its click handler to.
                      builderContext.append("<a id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssue", new Object[0])));
                      builderContext.append("\" href=\"javascript:void(0)\">");
                      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[0])));
                      builderContext.append("</a>");
                    }

                  }});
                }

              }, false);
            } else if ((LinksCategory) ServiceLocator.getBean("linksCategory") == category) {
              msg.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                public void invoke(TBuilderContext builderContext) {
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issue_RootTemplateController.Issue_links_have_been_changed_{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<a id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssue", new Object[0])));
                      builderContext.append("\" href=\"javascript:void(0)\">");
                      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[0])));
                      builderContext.append("</a>");
                    }

                  }});
                }

              }, false);
            } else if (category.getRenderer(event) != null) {
              msg.value = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                public void invoke(TBuilderContext builderContext) {
                  ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issue_RootTemplateController.Issue_is_out_of_date_Change_was_made_by_{user}_at_{time}{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<span class=\"bold\">");
                      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(e, "author"), "User")).getVisibleName(AssociationSemantics.getToOne(e, "author"))));
                      builderContext.append("</span>");
                    }

                  }, DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(e, "timestamp", null), ((UserImpl) DnqUtils.getPersistentClassInstance(loggedUser, "User")).getTimeZone(loggedUser)), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale()), new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    public void invoke(TBuilderContext builderContext) {
                      builderContext.append("<a id=\"");
                      builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssue", new Object[0])));
                      builderContext.append("\" href=\"javascript:void(0)\">");
                      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[0])));
                      builderContext.append("</a>");
                    }

                  }});
                }

              }, false);
            }
            if (msg.value != null) {
              // The popup is delayed 100 ms and shown only if the client's NewIssueSwitcher exists
              // and its pane is hidden. Clicking Refresh triggers an internal reload. The message
              // text is escaped as a string literal before it goes into the script.
              Issue_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                public void invoke(TBuilderContext builderContext) {
                  builderContext.appendIndent();
                  builderContext.appendIndent();
                  builderContext.append("//give 'new issue pane' a chance to appear ");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("window.setTimeout(function () {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("if (charisma.smartui.NewIssueSwitcher.instance && !charisma.smartui.NewIssueSwitcher.instance.isVisible()) {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
                  builderContext.append(JsStringUtil.stringLiteral(msg.value));
                  builderContext.append("\");");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  builderContext.append("$(\"#\" + \"refreshIssue\").click(function () {");
                  builderContext.appendNewLine();
                  builderContext.increaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("Webr.event.ResponseServerEventListener.callInternalReload();");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("});");
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("}");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("}, 100);");
                  builderContext.appendNewLine();
                  builderContext.appendNewLine();
                }

              }, false, Issue_RootHtmlTemplateComponent.this)));
            }
          }
          return;
        }
      }

    };
  }

  /**
   * Refreshes every visible plugin tab whose shouldUpdate accepts the old and current issue. The
   * child is looked up under the name built from "pluginTab" and the tab's template name, and is
   * skipped when no such child is registered.
   */
  private void refreshTabs(final Entity old, final Entity current) {
    final IssueTabs_HtmlTemplateComponent issueTabs = (IssueTabs_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ic")).get("it");
    for (final IssueTab issueTab : ListSequence.fromList(IssueTabs_HtmlTemplateComponent.get$VisiblePluginTabs(issueTabs))) {
      if (issueTab.shouldUpdate(old, current)) {
        TemplateComponent tab = (TemplateComponent) TemplateComponent.getChildrenTemplateComponents(issueTabs).get(ParameterUtil.getParameterString("pluginTab", new Object[]{issueTab.getTemplateName()}));
        if (tab != null) {
          Widget.addCommandResponseSafe(tab, HtmlTemplate.refresh(tab));
        }
      }
    }
  }

  /**
   * Does nothing unless both a draft and a link prototype are given. Inward makes the draft the
   * source, link(draft, issue); otherwise the issue is the source, link(issue, draft).
   */
  private void linkDraftToCurrentIssue(Entity draft, Entity linkPrototype, Entity selectedIssue, boolean isInward) {
    if (!(EntityOperations.equals(draft, null)) && !(EntityOperations.equals(linkPrototype, null))) {
      if (isInward) {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(draft, selectedIssue, linkPrototype);
      } else {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(selectedIssue, draft, linkPrototype);
      }
    }
  }

  /**
   * Resolves the dialog child at call time. This lets the search bar, built earlier, reach a
   * dialog that did not exist yet when the search bar was built.
   */
  private _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> getDialogProvider() {
    return new _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent>() {

      public EditWatchFolderDialog_HtmlTemplateComponent invoke() {
        return (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ewfd");
      }

    };
  }

  /**
   * After a watch folder is saved or deleted, refreshes the filter data and the search bar. This
   * happens only when the folder is new, removed or isNotUnpinned holds for the current user, and
   * only when a WelcomeSearches child is found inside the WelcomeContent child.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getFolderEditionHandler() {
    return new _FunctionTypes._void_P1_E0<Entity>() {

      public void invoke(Entity folder) {
        if ((EntityOperations.isNew(folder) || EntityOperations.isRemoved(folder) || ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).isNotUnpinned(CurrentUserResidence.getResident(), folder)) && (WelcomeSearches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((WelcomeContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("wc")).get("ws") != null) {
          filterData.refresh();
          Widget.addCommandResponseSafe((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sp"), HtmlTemplate.refresh((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sp")));
        }
      }

    };
  }

  private _FunctionTypes._void_P0_E0 backToIssueListServer() {
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        ((FullScreenStatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("sl")).backToIssueListServer();
      }

    };
  }

  /**
   * The content child calls this with true to have the visibility combo in the container redrawn;
   * false does nothing.
   */
  private _FunctionTypes._void_P1_E0<? super Boolean> refreshProperties() {
    return new _FunctionTypes._void_P1_E0<Boolean>() {

      public void invoke(Boolean refreshVisibilityCombo) {
        if (refreshVisibilityCombo) {
          refreshVisibilityCombo((Visibility_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("iv"));
        }
      }

    };
  }

  /**
   * Chooses the attachment panel after an upload. A draft upload refreshes the new-issue pane's
   * editor panel; otherwise editMode picks the edit-mode editor panel or the view-mode panel. Each
   * helper skips a panel that is not registered.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> refreshOnUpload() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {

      public void invoke(Entity issue, Boolean draft) {
        if (draft) {
          refreshAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ni")))}))).get("atch"));
        } else if (editMode) {
          refreshEditAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ei")).get("atch"));
        } else {
          refreshAttachmentPanelView((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("ap"));
        }
      }

    };
  }

  /**
   * Server end of methodCall_onUpload. The panel choice depends only on isDraft and editMode, not
   * on the issue argument.
   */
  public void onUpload(Entity issue, boolean isDraft) {
    _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> clb = refreshOnUpload();
    clb.invoke(issue, isDraft);
  }

  private _FunctionTypes._void_P0_E0 onFlipProperties() {
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Reloads the whole window rather than refreshing parts. The toolbar's CSS class reads the
        // profile's propertiesOnTheLeft flag only while the page is being rendered.
        Widget.addCommandResponseSafe(Issue_RootHtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Issue_RootHtmlTemplateComponent.this));
      }

    };
  }

  private _FunctionTypes._void_P0_E0 voteChanged() {
    return new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // A vote change refreshes the Watches panel in the issue container.
        refreshWatches((Watches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issue_RootHtmlTemplateComponent.this).get("ic")).get("icr")).get("w"));
      }

    };
  }

  private String getWindowId() {
    return BaseApplication.getCurrentWindowId();
  }

  /**
   * When the page is opened by an action, turns the raw string action parameters into typed
   * template parameters through the typeConvertManager bean. issueId, projectKey and query become
   * strings, replyTo an Entity and preventRedirect a boolean. Without a controller, the base class
   * supplies the parameters.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // Initialize template parameters from the action parameters
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();

      MapSequence.fromMap(rootMap).put("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("projectKey"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("query", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("query"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("replyTo", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("replyTo"), Entity.class.getName()));
      MapSequence.fromMap(rootMap).put("preventRedirect", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("preventRedirect"), boolean.class.getName()));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * The static helpers share one pattern. The caller reaches a nested child through chained map
   * lookups, the last of which returns null when nothing is registered under that name, and the
   * helper then does nothing.
   */
  private static void refreshByProperties(ByProperties_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void reloadTabWatchersList(IssueWatchersList_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      htmlTemplateComponent.reload();
    }
  }

  private static void reloadSubcontentWatchersList(IssueWatchersList_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      htmlTemplateComponent.reload();
    }
  }

  private static void reloadVotersList(IssueVotersList_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      htmlTemplateComponent.reload();
    }
  }

  /**
   * Inverts its flag: b true, when the new-issue pane is shown, hides the menu, and b false shows
   * it.
   */
  private static void setAddFileMenuVisible(AddFileMenu_HtmlTemplateComponent htmlTemplateComponent, boolean b) {
    if (null != htmlTemplateComponent) {
      htmlTemplateComponent.setVisible(!(b));
    }
  }

  /**
   * Returns null when the subpart is null, and setAddFileMenuVisible then ignores the call.
   */
  private static AddFileMenu_HtmlTemplateComponent getAddFileMenu(CommandsToolbarMiddleSubpart_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      return (AddFileMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(htmlTemplateComponent).get("afm");
    }
    return null;
  }

  private static void refreshTagsPanel(TagsPanel_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void refreshSecondTagsPanel(TagsPanel_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void reloadIssueTabWatchers(IssueWatchersList_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      htmlTemplateComponent.reload();
    }
  }

  /**
   * Tells the panel whether the issue now has a permitted group. Clearing the group passes false;
   * setting one passes true.
   */
  private static void refreshVisibility(Visibility_HtmlTemplateComponent htmlTemplateComponent, Entity e) {
    if (null != htmlTemplateComponent) {
      htmlTemplateComponent.refreshAndInform(!(EntityOperations.equals(AssociationSemantics.getToOne(e, "permittedGroup"), null)));
    }
  }

  private static void refreshVisibilityCombo(Visibility_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void refreshAttachmentPanel(AttachmentPanel_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void refreshEditAttachmentPanel(AttachmentPanel_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void refreshAttachmentPanelView(AttachmentPanel_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  private static void refreshWatches(Watches_HtmlTemplateComponent htmlTemplateComponent) {
    if (null != htmlTemplateComponent) {
      Widget.addCommandResponseSafe(htmlTemplateComponent, HtmlTemplate.refresh(htmlTemplateComponent));
    }
  }

  /**
   * null and "" both count as empty. Whitespace does not, so a query of " " is kept and not
   * replaced by a fetched query.
   */
  public static boolean isEmptyQuery(String query) {
    return query == null || query.length() == 0;
  }

  /**
   * Decides whether the script looks up the description widget. null or "" gives false.
   */
  public static boolean isNotEmptyDescription(String description) {
    return description != null && description.length() > 0;
  }

  /**
   * null and "" both count as empty, and getIssue then writes the real id into the parameter.
   */
  public static boolean isEmptyIssueId(String issueId) {
    return issueId == null || issueId.length() == 0;
  }

  /**
   * Uses equals when op1 is not null and reference comparison otherwise. (null, null) gives false,
   * (null, x) gives true, and ("a", "a") gives false.
   */
  private static boolean nullSafeNotEquals(Object op1, Object op2) {
    return op1 != null ? !(op1.equals(op2)) : op1 != op2;
  }

  /**
   * Uses equals when op1 is not null and reference comparison otherwise. (null, null) gives true,
   * (null, x) gives false, and ("a", "b") gives false.
   */
  private static boolean nullSafeEquals(Object op1, Object op2) {
    return op1 != null ? op1.equals(op2) : op1 == op2;
  }
}
