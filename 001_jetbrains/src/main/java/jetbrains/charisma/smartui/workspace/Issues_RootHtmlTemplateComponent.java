/*
 * Server-side page component that shows the issue list for one folder and query. On entry it
 * resolves the folder, runs the search into the shared FilterData and sets up paging through
 * PagerInfo. If the query names one issue and that issue is the only result, it redirects straight
 * to that issue's page. Rendering and doBuildComponentTree assemble the same named children
 * (header, new-issue panel, search bar, sidebars, content, dialogs) and pass them the shared
 * searchRequest, filterData and pagerInfo plus callbacks that lead back into this class. Clicks
 * and Webr.Event.callMethod calls from the browser arrive through handlers set in
 * initEventHandlers, which queue refresh, redirect or JavaScript eval responses. Listeners
 * registered in onEnter are removed in onDestroy.
 */
package jetbrains.charisma.smartui.workspace;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.service.SingleIssueAnalyzer;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.AddFileMenu_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarMiddleSubpart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssueItem_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssueList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.IssuesContent_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.SelectAllIssues_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.TopToolbar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.dto.IssuesDTO;
import jetbrains.charisma.smartui.executor.WorkflowExceptionHandler;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterResults_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FiltersSideBar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.Sidebars_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.userWatchFolder.UserWatchFolders_HtmlTemplateComponent;
import jetbrains.charisma.smartui.viewSettings.SettingsType;
import jetbrains.charisma.smartui.viewSettings.ViewSettingsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.HiddenQueryListener;
import jetbrains.charisma.smartui.watchFolder.OrderListener;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class Issues_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Created in onEnter only when a search request exists. Its update closure rebuilds an IssuesDTO
   * from the current filterData, so calling update() after filterData changes recomputes the rows
   * and the total.
   */
  private PagerInfo pagerInfo;
  /**
   * Search result computed in onEnter and passed by reference to most children. Changing it
   * through refresh, setFolder, setSort or its checked options changes what those children render
   * the next time they refresh.
   */
  private FilterData filterData;
  /**
   * Loaded for the current user only while it is still null, so repeated onEnter calls on the same
   * instance keep the same entity. It is also the event source that the hidden-query listener is
   * attached to.
   */
  private Entity searchRequest;
  /**
   * Page title computed in onEnter and handed to the layout by fillLayoutParameters.
   */
  private String title;
  /**
   * Registered on searchRequest in onEnter when its owner is not a guest. It writes a new folder
   * into filterData, and onDestroy unregisters it.
   */
  private HiddenQueryListener queryListener;
  /**
   * Registered only when the current folder is explicit. It reacts to order changes either by
   * refreshing the status line or by offering a reload.
   */
  private OrderListener orderListener;
  /**
   * Kept apart from filterData's folder because the hidden-query listener can replace that folder.
   * onDestroy must remove the listener from the same entity it was added to.
   */
  private Entity orderListenerFolder;
  /**
   * Read again from the regularUiUpdate feature flag before every render, then passed as a
   * parameter to the new-issue panel, sidebars, content and both dialogs.
   */
  private boolean allowRegularUiUpdate;

  /**
   * Nested use under a parent component, with no action controller; the caller supplies the
   * template name.
   */
  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller. initTemplateParameters converts the controller's
   * string action parameters into typed template parameters.
   */
  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name Issues, with no controller and no parent.
   */
  public Issues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issues", templateParameters);
  }

  public Issues_RootHtmlTemplateComponent() {
    super(null, null, "Issues");
  }

  /**
   * Wires browser events to server code. Widget click events are found by walking child paths such
   * as c/tb or sp/sl. The methodCall_ paths match the Webr.Event.callMethod calls written into the
   * page script in renderTemplate.
   */
  protected void initEventHandlers() {
    // Runs before each render, so a flag change takes effect on the next render and not only when
    // the component is created.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        Issues_RootHtmlTemplateComponent.this.allowRegularUiUpdate = ((PerGroupFeatureFlag) ServiceLocator.getBean("regularUiUpdate")).isEnabled();
      }
    };
    // Print redirect. If folderId equals the null-folder name, null is sent, so the print page
    // gets no folder; the query q is passed on unchanged.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("printIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Print", "folderId", new QueryParameter[]{new QueryParameter("folderId", Issues_RootHtmlTemplateComponent.objectsEqual((String) getTemplateParameters().get("folderId"), IssueFolderImpl.getNullName()) ? null : (String) getTemplateParameters().get("folderId"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", (String) getTemplateParameters().get("q"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
      }
    }));
    // The sort link in the status line and the view-settings button in the toolbar open the same
    // dialog, with SettingsType.SORT and SettingsType.VISIBILITY respectively.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("sortByLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Issues_RootHtmlTemplateComponent.this.showOptions(SettingsType.SORT);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("viewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Issues_RootHtmlTemplateComponent.this.showOptions(SettingsType.VISIBILITY);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("issuesFound").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Acts only when the shown total is an estimate and the data it needs exists. Once the
        // total is exact, further clicks do nothing.
        if (Issues_RootHtmlTemplateComponent.this.pagerInfo != null && !Issues_RootHtmlTemplateComponent.this.pagerInfo.isExactTotalSize() && Issues_RootHtmlTemplateComponent.this.pagerInfo.getIssuesDTO() != null && Issues_RootHtmlTemplateComponent.this.filterData != null) {
          // Re-initializes paging with the full size of the already loaded IssuesDTO as the total,
          // keeping the same first row and page size.
          Issues_RootHtmlTemplateComponent.this.pagerInfo.init(Issues_RootHtmlTemplateComponent.this.pagerInfo.getCurrentFirstRow(), Issues_RootHtmlTemplateComponent.this.pagerInfo.getIssuesDTO().getSize(), Issues_RootHtmlTemplateComponent.this.pagerInfo.getPageSize(), 4);
          Issues_RootHtmlTemplateComponent.this.pagerInfo.setExactTotalSize(true);
          // The text comes from the status line component, so the updated count uses the same
          // wording as a normal render of that line.
          final String countString = ((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl")).getIssuesCountString(Issues_RootHtmlTemplateComponent.this.pagerInfo);
          // Replaces only the inner HTML of the issuesFound widget through an eval response,
          // instead of refreshing the whole status line.
          Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("$(cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sp"), "sl"), "issuesFound"))));
              builderContext.append("\", [])).html(\"");
              builderContext.append(JsStringUtil.stringLiteral(countString));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issues_RootHtmlTemplateComponent.this)));
        }
      }
    }));
    // Called from the sidebar toggler that the page script creates with
    // issues.createSidebarToggler.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleSidebar")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.toggleSidebar();
      }
    });
    // Called by the page script's new-subtask handler. The __param__ values are converted to an
    // Entity and a Boolean by ControllerOperations.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_newIssueClickAndLink")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.newIssueClickAndLink((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__inward", Boolean.class));
      }
    });
    // Called by the drag-upload callback with the issue id and whether it is a draft.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_onUpload")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.onUpload((Entity) ControllerOperations.getEventParameter("__param__issue", Entity.class), (Boolean) ControllerOperations.getEventParameter("__param__isDraft", Boolean.class));
      }
    });
    // Called when the client sort controller reports that a custom order was created.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_refreshStatusLine")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.refreshStatusLine();
      }
    });
  }

  /**
   * Gives the layout the title and the current folder id. The query is passed under the key query
   * even though the template parameter is named q.
   */
  public void fillLayoutParameters(Map<String, Object> templateParameters, final TBuilderContext builderContext) {
    MapSequence.fromMap(templateParameters).put("title", title);
    // This is the fully qualified id that onEnter wrote back into the parameters, not necessarily
    // the raw request value.
    MapSequence.fromMap(templateParameters).put("folderId", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
    MapSequence.fromMap(templateParameters).put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
  }

  /**
   * Grants access if the current user has READ_ISSUE or CREATE_ISSUE, and in both cases also
   * requires the tracker to be enabled. For example, a user with only CREATE_ISSUE passes when the
   * tracker is enabled and fails when it is not.
   */
  public boolean doHasAccess(final TBuilderContext builderContext) {
    return (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_ISSUE, CurrentUserResidence.getResident()) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, CurrentUserResidence.getResident())) && CharismaLicenseChecker.isTrackerEnabled();
  }

  /**
   * Prepares the page state in a fixed order: folder, search request, search, title, possible
   * single-issue redirect, paging, then listeners. Each later step reads fields set by the earlier
   * ones.
   */
  protected void onEnter() {
    // Chooses the context folder from the explicit issueFolder parameter, the folderId string and
    // the query.
    Entity filterFolder = IssueFolderImpl.getContextFolder((Entity) getTemplateParameters().get("issueFolder"), (String) getTemplateParameters().get("folderId"), (String) getTemplateParameters().get("q"));
    // Overwrites folderId with the normalized id of the chosen folder, so children, the layout and
    // later handlers all see the same value.
    getTemplateParameters().put("folderId", SpecialFolders.getFqFolderId(filterFolder));
    Entity currentUser = CurrentUserResidence.getResident();
    if (EntityOperations.equals(searchRequest, null)) {
      searchRequest = SearchRequestImpl.getSearchRequest(currentUser);
    }
    // Runs the search for the query within the folder and keeps the result for the whole life of
    // the page.
    filterData = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).search((String) getTemplateParameters().get("q"), filterFolder, searchRequest);
    title = SpecialFolders.getPageTitle(filterData.getFolder(), (String) getTemplateParameters().get("q"), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
    if (filterData != null) {
      // Asks whether the query names one specific issue in the search context; a non-null result
      // means it does.
      Entity requestedIssue = SingleIssueAnalyzer.getSingleRequestedIssue(filterData.getContext(), (String) getTemplateParameters().get("q"));
      if (!EntityOperations.equals(requestedIssue, null)) {
        // Reads at most two results from the iterator, which is enough to tell whether the result
        // is exactly one issue.
        Iterator<Entity> itr = Sequence.fromIterable(filterData.getIssues(true, false)).iterator();
        if (itr.hasNext()) {
          Entity returnedIssue = itr.next();
          // Redirects only when the single result is the requested issue and no second result
          // follows. For example, a query naming one issue that also matches a second issue keeps
          // the list view.
          if (isSameIssue(requestedIssue, returnedIssue) && !itr.hasNext()) {
            Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter[]{new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(requestedIssue, "Issue")).getId(requestedIssue), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
          }
        }
      }
    }
    if (!EntityOperations.equals(searchRequest, null)) {
      // Missing p means the first row is 0; otherwise p is taken as the zero-based first row.
      final int firstRow = ((Integer) getTemplateParameters().get("p") != null ? (Integer) getTemplateParameters().get("p") : 0);
      pagerInfo = new PagerInfo();
      // Copies the fields into final locals so the closure can capture them. The closure still
      // reads the filterData and searchRequest fields directly when it builds the DTO.
      final Entity sr = searchRequest;
      final FilterData fd = filterData;
      pagerInfo.setUpdate(new _FunctionTypes._return_P1_E0<IssuesDTO, PagerInfo>() {
        public IssuesDTO invoke(PagerInfo it) {
          // Page size is read from the search request each time the pager updates, so a change to
          // resultsPerPage applies on the next update().
          final int resultsPerPage = (Integer) PrimitiveAssociationSemantics.get(sr, "resultsPerPage", Integer.class, null);
          // Asks for more rows than one page so the pager can tell whether more pages exist. For
          // example, with firstRow 50, resultsPerPage 25 and a largest page size of 100, atLeast =
          // 50 + min(50, 150) = 100.
          final int atLeast = firstRow + Math.min(resultsPerPage * 2, (Integer) Sequence.fromIterable(PagerInfo.PAGE_SIZES).last() * 3 / 2);
          IssuesDTO dto = new IssuesDTO(Issues_RootHtmlTemplateComponent.this.filterData, firstRow, resultsPerPage, atLeast, IssueRequestDataHolder.get().isHierarchyMode(Issues_RootHtmlTemplateComponent.this.searchRequest));
          boolean exact;
          int size = dto.size;
          // Fewer rows than requested means the end of the results was reached, so size is the
          // exact total.
          exact = (size < atLeast);
          // Otherwise the rough count stands in when it is larger than what was fetched, and is
          // marked exact. If the rough count is not larger, the total stays an estimate and the
          // issuesFound click can later make it exact.
          if (!exact && size < dto.roughCount) {
            size = dto.roughCount;
            exact = true;
          }
          it.init(firstRow, size, resultsPerPage, 4);
          it.setExactTotalSize(exact);
          return dto;
        }
      });
      // Runs the closure once now, so paging data exists before the first render.
      pagerInfo.update();
    }
    // Skips the hidden-query listener when the search request's owner is a guest user.
    if (!EntityOperations.equals(searchRequest, null) && filterData != null && (!((UserService) ServiceLocator.getBean("userService")).isGuest(AssociationSemantics.getToOne(searchRequest, "owner")))) {
      // The listener is created with the filter's input query, and its callback switches
      // filterData to the folder it reports.
      queryListener = new HiddenQueryListener(filterData.getFilter().getInputQuery(), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity sq) {
          Issues_RootHtmlTemplateComponent.this.filterData.setFolder(sq);
        }
      });
      EventsMultiplexer.getInstance().addListener(searchRequest, queryListener);
    }
    // An order listener is added only for an explicit folder; non-explicit folders get none.
    if (filterData != null && !EntityOperations.equals(filterData.getFolder(), null) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(filterData.getFolder(), "IssueFolder")).isExplicit(filterData.getFolder())) {
      orderListener = createOrderListener();
      orderListenerFolder = filterData.getFolder();
      EventsMultiplexer.getInstance().addListener(orderListenerFolder, orderListener);
    }
  }

  @Override
  protected void onDestroy() {
    // The finally block makes sure the base class cleanup runs even when removing a listener
    // throws.
    try {
      if (queryListener != null) {
        EventsMultiplexer.removeListenerSafe(searchRequest, queryListener);
      }
      if (orderListener != null) {
        EventsMultiplexer.removeListenerSafe(orderListenerFolder, orderListener);
      }
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Passes event failures to the workflow exception handler, with a callback that refreshes
   * whichever view shows the affected issue.
   */
  protected void handleEventException(Throwable exception, boolean transactional) {
    WorkflowExceptionHandler.handle(exception, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Issues_RootHtmlTemplateComponent.this.refreshCurrentIssue(issue);
      }
    });
  }

  /**
   * Writes the page markup and builds each child inline. The child blocks share one pattern: reuse
   * the child kept from the previous render if there is one, which keeps its state, otherwise
   * create it; then set its ref name, register it with the parent and build it. The order matters
   * because later blocks look up children built earlier.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();


    // Script content is collected into a separate JavaScript block rather than written inline. It
    // creates the global issues helper that later script lines call.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      builderContext.appendIndent();
      builderContext.append("issues = new charisma.smartui.IssuesSupport();");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("viewImageAttachment = new charisma.smartui.ViewImageAttachment(\"");
      builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getRootURI()));
      builderContext.append("\");");
      builderContext.appendNewLine();
    }
    builderContext.endContentBlock();

    builderContext.appendIndent();
    // This text is emitted into the page as an HTML comment; the InitCommonControllerCommandFields
    // include follows it directly.
    builderContext.append("<!--Do not change this include position!-->");
    builderContext.appendNewLine();
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created with no controller, parent or name and
        // is not registered anywhere.
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("InitCommonControllerCommandFields");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();


    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", filterData);
      // The header receives callbacks created by this class, so its new-issue and draft links open
      // the new-issue panel here.
      childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
      childTemplateParameters.put("onExistingDraftClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).existingDraftClick());
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new HeaderNew_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("h");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // attachActions has to be built before ni and c, because both fetch it from this component's
      // children by name.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("defaultCallback", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachmentAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "attachActions";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AttachActions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AttachActions_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("attachActions");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
      // When the new-issue panel finishes, onNewIssueFinish decides between showing the created
      // issue and only hiding the panel.
      childTemplateParameters.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("draftUpdated", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ni");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The wrapper's render-unwrapped check always returns false for the new-issue panel.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // bigPanel is the list area that setNewIssueVisibility hides or shows from script. Its id
    // comes from checkId.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bigPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bigPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"default-layout container container_width container_padding ");
    // The noSidebar class is added when the sidebar is hidden, matching the sidebar wrapper below.
    if (IssueRequestDataHolder.get().isSidebarHidden()) {
      builderContext.append("noSidebar");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("searchRequest", searchRequest);
        childTemplateParameters.put("filterData", filterData);
        childTemplateParameters.put("pagerInfo", pagerInfo);
        // The search bar gets a provider and not a dialog, because which edit-folder dialog
        // applies depends on the sidebar state at the moment it is asked for.
        childTemplateParameters.put("editFolderDialog", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
        childTemplateParameters.put("css", "search-panel_list");
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sp";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new SearchBar_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("sp");
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"content content__issue-list\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("searchRequest", searchRequest);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("onWatchFolderSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
          childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "sb";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new Sidebars_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new Sidebars_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("sb");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          // The sidebars render unwrapped only while the sidebar is shown. toggleSidebar later
          // loads them when they were not built.
          new AbstractWrapper(childTemplateComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return !(IssueRequestDataHolder.get().isSidebarHidden());
            }
          };
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<div class=\"center issues-center\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Flushes the output written so far before the issue content child is built.
        builderContext.flush();
        {
          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("searchRequest", searchRequest);
          childTemplateParameters.put("filterData", filterData);
          childTemplateParameters.put("pagerInfo", pagerInfo);
          // The f flag comes from the request parameters and is passed to the content unchanged.
          childTemplateParameters.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
          childTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
          childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
          TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent;
          if (currentTemplateComponent != null) {
            String childTemplateName = "c";
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("c");
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        }
        builderContext.appendIndent();
        builderContext.append("<div class=\"footer-placeholder\"></div>");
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
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Users without CREATE_WATCH_FOLDER get a click handler on the create-report menu entry that
    // shows an error instead.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.appendNewLine();


      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      {
        builderContext.appendIndent();
        builderContext.append("$(\".reports-menu-create\").click(function () {");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The message key is written as an l10n placeholder expression inside the script string.
        // The lowercase humanized permission name is passed as its argument.
        builderContext.append("Webr.ErrorMessage.addMessage(l10n('");
        builderContext.append("${");
        builderContext.append("l10n");
        builderContext.append("(");
        builderContext.append("\"");
        builderContext.append("StatusLine.You_don_t_have_permission_to_{0}");
        builderContext.append("\"");
        builderContext.append(")");
        builderContext.append("}");
        builderContext.append("', \"");
        builderContext.append(JsStringUtil.stringLiteral(Permission.CREATE_WATCH_FOLDER.getLowercasedHumanizedName()));
        builderContext.append("\"));");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("});");
        builderContext.appendNewLine();
      }
      builderContext.endContentBlock();

    }
    builderContext.appendIndent();
    builderContext.appendNewLine();


    // Connects client features to server methods. The subtask handler sends the focused issue with
    // inward false, drag upload sends the issue id and draft flag, and the sidebar toggler gets
    // the c/il toggler widget, bigPanel and the sidebar filters div.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    {
      builderContext.appendIndent();
      builderContext.append("issues.setNewSubtaskHandler(function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_newIssueClickAndLink")));
      builderContext.append("\", {__param__issue: issues.getFocusedIssueId(), __param__inward: false});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("});");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("issues.initDragUpload(function (issueId, isDraft) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_onUpload")));
      builderContext.append("\", {__param__issue: issueId, __param__isDraft: isDraft});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}, \"");
      // The current window id is passed to initDragUpload along with the callback.
      builderContext.append(JsStringUtil.stringLiteral(BaseApplication.getCurrentWindowId()));
      builderContext.append("\");");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("issues.createSidebarToggler(cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "c"), "il"), "sbToggler"))));
      builderContext.append("\", []), cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bigPanel"))));
      builderContext.append("\", []), cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sb"), "filters_div"))));
      builderContext.append("\", []));");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The custom-order callback is installed only if the client has a sort controller.
      builderContext.append("var controller = issues.sortController;");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("if (controller) {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("controller.customOrderCreatedCallBack = function () {");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Webr.Event.callMethod(\"");
      builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_refreshStatusLine")));
      builderContext.append("\", {});");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("};");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("}");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
    }
    builderContext.endContentBlock();

    {
      // The view-settings dialog is built without parameters. showOptions fills it in when it
      // opens.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vsd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new ViewSettingsDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("vsd");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // This wrapper, like the one for the edit-folder dialog below, always returns false from its
      // render-unwrapped check.
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", filterData);
      // After a command is run, onCommandSubmit decides what to refresh.
      childTemplateParameters.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new CommandDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("cd");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    {
      // This is the root's own edit-folder dialog. getDialogProvider returns it while the sidebar
      // is hidden.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("onSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ewfd");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      new AbstractWrapper(childTemplateComponent) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Builds the same children with the same names and parameters as renderTemplate, without writing
   * markup. Parameters added to a child in one method and not the other would make the two paths
   * disagree.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "InitCommonControllerCommandFields";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // Without a current component, the child is built standalone from its parameters only.
        childTemplateComponent = new InitCommonControllerCommandFields_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
      childTemplateParameters.put("onExistingDraftClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).existingDraftClick());
      childTemplateParameters.put("query", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("q"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "h";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new HeaderNew_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new HeaderNew_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("defaultCallback", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).createOnAttachmentAdd());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "attachActions";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AttachActions_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new AttachActions_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("folderId"));
      childTemplateParameters.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      // As in rendering, attachActions is created before this lookup, so the new-issue panel
      // receives the instance built just above.
      childTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      childTemplateParameters.put("draftUpdated", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDraftUpdated());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ni";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new NewIssue_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("searchRequest", searchRequest);
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("pagerInfo", pagerInfo);
      childTemplateParameters.put("editFolderDialog", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDialogProvider());
      childTemplateParameters.put("css", "search-panel_list");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sp";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new SearchBar_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new SearchBar_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("searchRequest", searchRequest);
        childTemplateParameters.put("filterData", filterData);
        childTemplateParameters.put("onWatchFolderSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
        childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "sb";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new Sidebars_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new Sidebars_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
      {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("searchRequest", searchRequest);
        childTemplateParameters.put("filterData", filterData);
        childTemplateParameters.put("pagerInfo", pagerInfo);
        childTemplateParameters.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
        childTemplateParameters.put("attachActions", (AttachActions_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).get("attachActions"));
        childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "c";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new IssuesContent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new IssuesContent_HtmlTemplateComponent(childTemplateParameters);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }

    }

    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "vsd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ViewSettingsDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", filterData);
      childTemplateParameters.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "cd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new CommandDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("onSaveOrDelete", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onSaveOrDelete());
      childTemplateParameters.put("allowRegularUiUpdate", allowRegularUiUpdate);
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ewfd";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new EditWatchFolderDialog_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }

  }

  /**
   * Returns the callback the command dialog runs after a command. The new-issue panel, the delete
   * case and the update case each get their own refresh path.
   */
  public _FunctionTypes._void_P0_E0 onCommandSubmit() {
    return new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // A visible new-issue panel means the command applied to the draft, so only that panel is
        // refreshed.
        if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
          ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
        } else {
          // The affected-issue count comes from the command dialog and is used both in messages
          // and in the empty-last-page check.
          int updatedIssuesCount = ((CommandDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd")).getIssuesCount();
          if (((CommandDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd")).isDeleteIssueCommad()) {
            // Drops deleted entities from the content's list of newly created issues, so they are
            // not shown again.
            ListSequence.fromList(IssuesContent_HtmlTemplateComponent.get$CreatedIssues((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"))).removeWhere(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return EntityOperations.isRemoved(it);
              }
            });
            Issues_RootHtmlTemplateComponent.this.filterData.refresh();
            // Checks whether the deletion emptied the last page. For example, with 3 pages,
            // current page 2 (pages count from 0), 5 rows on it and 5 deleted, the page becomes
            // empty and the user is sent to the previous page.
            if (Issues_RootHtmlTemplateComponent.this.pagerInfo.getPagesCount() > 1 && Issues_RootHtmlTemplateComponent.this.pagerInfo.getCurrentPage() == Issues_RootHtmlTemplateComponent.this.pagerInfo.getPagesCount() - 1) {
              // The row count comes from the DTO's issuesAtLeast query built for the current page.
              int currentPageIssuesCount = QueryOperations.getSize(Issues_RootHtmlTemplateComponent.this.pagerInfo.getIssuesDTO().issuesAtLeast);
              if (currentPageIssuesCount == updatedIssuesCount) {
                // Redirects to the same folder and query, starting at the previous page's first
                // row.
                Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, SpecialFolders.getUrl(Issues_RootHtmlTemplateComponent.this.filterData.getFolder(), Issues_RootHtmlTemplateComponent.this.filterData.getFilter().getInputQuery(), Integer.valueOf(Issues_RootHtmlTemplateComponent.this.pagerInfo.getPrevPageFirstRow()))));
                Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, Issues_RootHtmlTemplateComponent.this.getIssuesDeletedMessage(updatedIssuesCount)));
                // Returns early, so neither the watch-folder refresh nor the toolbar refresh below
                // runs in this case.
                return;
              }
            }
            // Recomputes paging from the refreshed filterData before the list and search bar are
            // refreshed.
            Issues_RootHtmlTemplateComponent.this.pagerInfo.update();
            // The issue list is re-initialized only when there are results left to show.
            if (((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).hasResults()) {
              ((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).init();
              Widget.addCommandResponseSafe((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il"), HtmlTemplate.refresh((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")));
            }
            Widget.addCommandResponseSafe((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c"), HtmlTemplate.refresh((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")));
            Widget.addCommandResponseSafe((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp"), HtmlTemplate.refresh((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")));
            Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, Issues_RootHtmlTemplateComponent.this.getIssuesDeletedMessage(updatedIssuesCount)));
          } else {
            // When every issue was selected through select-all, the whole window is reloaded; a
            // missing select-all component counts as not selected.
            if (Issues_RootHtmlTemplateComponent.isAllIssuesSelected((SelectAllIssues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).get("sai"))) {
              Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Issues_RootHtmlTemplateComponent.this));
            }
            Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessageDefault(Issues_RootHtmlTemplateComponent.this, Issues_RootHtmlTemplateComponent.this.getIssuesUpdatedMessage(updatedIssuesCount)));
          }
          // Both remaining refreshes run after any non-redirect command.
          Issues_RootHtmlTemplateComponent.refreshUserWatchFolders((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf"));
          Issues_RootHtmlTemplateComponent.this.refreshToolbarUserTagsCombo();
        }
      }
    };
  }

  /**
   * Formats the count into a localized message; getIssuesDeletedMessage below does the same with
   * its own key.
   */
  private String getIssuesUpdatedMessage(int count) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.{0}issues_updated", new Object[]{count});
  }

  private String getIssuesDeletedMessage(int count) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.{0}issues_deleted", new Object[]{count});
  }

  /**
   * Returns a callback that stores a draft id in the browser's page state under the new-issue
   * token. Nothing changes on the server.
   */
  public _FunctionTypes._void_P1_E0<? super String> getDraftUpdated() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(final String draftId) {
        Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.util.PageStateStore.getInstance().put(charisma.smartui.NewIssueSwitcher.NEW_ISSUE_TOKEN, \"");
            builderContext.append(JsStringUtil.stringLiteral(draftId));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Issues_RootHtmlTemplateComponent.this)));
      }
    };
  }

  /**
   * Builds an order listener with two callbacks: one for changes from this window and one for
   * changes from other windows.
   */
  private OrderListener createOrderListener() {
    // Captures the id of the window that created the listener, during onEnter, so later events can
    // be compared with it.
    final String listenerWindowId = WindowManager.getWindowManager().getRequestWindowId();
    return new OrderListener(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String updaterWindowId) {
        // A change from this same window only needs the status line refreshed.
        if (Issues_RootHtmlTemplateComponent.isSameWindow(listenerWindowId, updaterWindowId)) {
          Widget.addCommandResponseSafe((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl"), HtmlTemplate.refresh((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).get("sl")));
        }
      }
    }, new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String updaterWindowId) {
        // A change from any other window shows a popup saying the custom order was removed, with a
        // link to reload.
        if (Issues_RootHtmlTemplateComponent.isOtherWindow(listenerWindowId, updaterWindowId)) {
          // The localized message's placeholder is filled with an anchor whose id comes from
          // checkId and whose text is the localized Refresh label.
          final String html = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("Issues.Issues_custom_order_has_been_removed_{Refresh}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                public void invoke(TBuilderContext builderContext) {
                  builderContext.append("<a id=\"");
                  builderContext.append(HtmlStringUtil.html(builderContext.checkId("refreshIssues", new Object[0])));
                  builderContext.append("\" href=\"javascript:void(0)\">");
                  builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Issues.Refresh", new Object[0])));
                  builderContext.append("</a>");
                }
              }});
            }
          }, false);
          Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
              builderContext.append(JsStringUtil.stringLiteral(html));
              builderContext.append("\");");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              // The click handler looks up the refreshIssues id as written, which must match the
              // id used in the message markup.
              builderContext.append("$(\"#\" + \"refreshIssues\").click(function () {");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("Webr.event.ResponseServerEventListener.callInternalReload();");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("});");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issues_RootHtmlTemplateComponent.this)));
        }
      }
    });
  }

  /**
   * Flips the user's saved sidebarHidden setting, so the choice persists beyond this page.
   */
  public void toggleSidebar() {
    Entity profile = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident());
    final boolean sidebarHidden = !((Boolean) PrimitiveAssociationSemantics.get(profile, "sidebarHidden", Boolean.class, null));
    PrimitiveAssociationSemantics.set(profile, "sidebarHidden", sidebarHidden, Boolean.class);
    // When the sidebar is being shown and its watch-folders part was never built, the sidebars
    // component is loaded.
    if (!(sidebarHidden) && (WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb")).get("s")).get("tsb") == null) {
      Widget.addCommandResponseSafe((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb"), HtmlTemplate.load((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb")));
    }
    // The client toggle receives the new hidden state.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("issues.toggleSidebar(");
        builderContext.append(Boolean.toString(sidebarHidden));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Returns the callback run after a saved search or tag is saved or deleted.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSaveOrDelete() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity folder) {
        // Deleting the folder currently shown redirects to the issue list with the same query and
        // no folder parameter.
        if (Issues_RootHtmlTemplateComponent.isSameFolder(folder, Issues_RootHtmlTemplateComponent.this.filterData.getFolder()) && EntityOperations.isRemoved(folder)) {
          Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.redirect(Issues_RootHtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", Issues_RootHtmlTemplateComponent.this.filterData.getFilter().getInputQuery(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))})));
        } else {
          // Otherwise the header's watch-folder list is refreshed if it exists.
          if ((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf") != null) {
            Widget.addCommandResponseSafe((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf"), HtmlTemplate.refresh((UserWatchFolders_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")).get("uwf")));
          }
          // Tag changes can change how listed issues and the toolbar tag combo look, so both are
          // refreshed.
          if (DnqUtils._instanceOf(folder, "IssueTag")) {
            Issues_RootHtmlTemplateComponent.reloadIssueList((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il"));
            Issues_RootHtmlTemplateComponent.this.refreshToolbarUserTagsCombo();
          }
        }
      }
    };
  }

  /**
   * Resolves the dialog each time it is called. While the sidebar is hidden this is the root's
   * ewfd; otherwise it is the ewfd inside the sidebar's saved-search section.
   */
  private _FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent> getDialogProvider() {
    return new _FunctionTypes._return_P0_E0<EditWatchFolderDialog_HtmlTemplateComponent>() {
      public EditWatchFolderDialog_HtmlTemplateComponent invoke() {
        return (IssueRequestDataHolder.get().isSidebarHidden() ? (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ewfd") : (EditWatchFolderDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb")).get("s")).get("ewfd"));
      }
    };
  }

  /**
   * Only writes the sorted query into the search field. The caller triggers the actual search.
   */
  private void refreshAfterSort(String query) {
    ((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).setSearchFieldValue(query);
  }

  /**
   * Marks every option in the group as checked, then refreshes filter results with the query that
   * change produces.
   */
  public void checkAll(BaseField filterGroup, String anchorId) {
    String query = filterData.getCheckedOptions().setAllChecked(filterGroup);
    refreshAfterFilter(query, anchorId);
  }

  /**
   * Sets the given options to checked or unchecked, then refreshes the filter results.
   */
  public void checkFilterParam(Iterable<FilterParam> filterParams, boolean checked, String anchorId) {
    String query = filterData.getCheckedOptions().setChecked(filterParams, checked);
    refreshAfterFilter(query, anchorId);
  }

  /**
   * Updates the filter results under sb/fb/fr and toggles the filter popup through script.
   */
  private void refreshAfterFilter(String query, String anchorId) {
    FilterResults_HtmlTemplateComponent filterResults = (FilterResults_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((FiltersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sb")).get("fb")).get("fr");
    FilterResults_HtmlTemplateComponent.set$Query(filterResults, query);
    // The project key passed to the results is the folder id from the template parameters.
    FilterResults_HtmlTemplateComponent.set$ProjectKey(filterResults, (String) getTemplateParameters().get("folderId"));
    boolean anyChecked = filterData.getCheckedOptions().isAnyChecked();
    if (anyChecked) {
      // Counts the matching issues in the current folder with a rough size, running the query as
      // the filter's user with secure().
      Iterable<Entity> issues = new RequestBuilder(query, filterData.getFolder()).me(filterData.getUser()).secure().issues();
      FilterResults_HtmlTemplateComponent.set$Count(filterResults, QueryOperations.roughSize(issues));
    } else {
      // -1 is the count used when no option is checked.
      FilterResults_HtmlTemplateComponent.set$Count(filterResults, -1);
    }
    // The results component is loaded and then refreshed.
    Widget.addCommandResponseSafe(filterResults, HtmlTemplate.load(filterResults));
    Widget.addCommandResponseSafe(filterResults, HtmlTemplate.refresh(filterResults));
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("charisma.smartui.Filter.showFilterPopup();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // With nothing checked, the popup is shown and then hidden by the next script.
    if (!(anyChecked)) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.Filter.hideFilterPopup(true);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Wraps onAttachmentAdd as a callback, which attachActions receives as its default callback.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachmentAdd() {
    return new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Issues_RootHtmlTemplateComponent.this.onAttachmentAdd(issue);
      }
    };
  }

  public void onAttachmentAdd(Entity issue) {
    // Flushes the transient session before any refresh, so the refreshed views include the new
    // attachment.
    DnqUtils.getCurrentTransientSession().flush();
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isVisible()) {
      // In the new-issue panel, the editor is found by the ei parameter built from the current
      // draft. Its attachment panel is marked to outline the last item and then refreshed.
      AttachmentPanel_HtmlTemplateComponent.set$OutlineLast((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch"), true);
      Widget.addCommandResponseSafe((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch"), HtmlTemplate.refresh((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"))}))).get("atch")));
    } else {
      // Otherwise only the issue's row is refreshed, and only if the list and that row exist.
      IssueList_HtmlTemplateComponent issuesList = (IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("il");
      if (issuesList != null) {
        IssueItem_HtmlTemplateComponent issueTemplate = issuesList.getIssueItemTemplate(issue);
        if (issueTemplate != null) {
          issueTemplate.refreshIssue(true, true);
        }
      }
    }
  }

  /**
   * Opens the view-settings dialog of the given type. Its callback applies any new sort and then
   * re-runs the search.
   */
  private void showOptions(SettingsType type) {
    ((ViewSettingsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("vsd")).showDlg(type, searchRequest, filterData, new _FunctionTypes._void_P2_E0<Iterable<FieldSort>, Boolean>() {
      public void invoke(Iterable<FieldSort> sortProperties, Boolean customOrderRemoved) {
        // A null sort list means only visibility settings changed, so the sort is left as it is.
        if (sortProperties != null) {
          // Removing a custom order resets it on filterData and flushes the session before the new
          // sort is applied.
          if (customOrderRemoved) {
            Issues_RootHtmlTemplateComponent.this.filterData.resetOrder();
            DnqUtils.getCurrentTransientSession().flush();
          }
          Issues_RootHtmlTemplateComponent.this.refreshAfterSort(Issues_RootHtmlTemplateComponent.this.filterData.setSort(sortProperties));
        }
        // Clicking the search submit button from script re-runs the search, whether or not the
        // sort changed.
        Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sp"), "searchSubmit"))));
            builderContext.append("\", []).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, Issues_RootHtmlTemplateComponent.this)));
      }
    });
  }

  /**
   * Returns the callback run when the new-issue panel finishes, with created showing whether an
   * issue was made.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean created) {
        if (created) {
          Issues_RootHtmlTemplateComponent.this.newIssuesCreated(issue);
        } else {
          // When nothing was created, the panel is hidden with reflectNewIssuePanel false, so the
          // ni component's own visibility is not set here.
          Issues_RootHtmlTemplateComponent.this.setNewIssueVisibility(false, false, null, null, false, null);
        }
        // The header is told whether an issue was created in both cases.
        HeaderNew_HtmlTemplateComponent.set$NewIssueCreated(((HeaderNew_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("h")), created);
      }
    };
  }

  /**
   * Opens the panel for a new subtask of the given issue by using the subtask link prototype.
   */
  public void newIssueClickAndLink(Entity issue, boolean inward) {
    _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssue = newIssueLinkClick();
    newIssue.invoke(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), issue, inward);
  }

  /**
   * Each call toggles the panel: shown if it was hidden, hidden if it was shown.
   */
  public _FunctionTypes._void_P3_E0<? super Entity, ? super Entity, ? super Boolean> newIssueLinkClick() {
    return new _FunctionTypes._void_P3_E0<Entity, Entity, Boolean>() {
      public void invoke(Entity linkPrototype, Entity selectedIssue, Boolean inward) {
        Issues_RootHtmlTemplateComponent.this.setNewIssueVisibility(!(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()), true, linkPrototype, selectedIssue, inward, null);
      }
    };
  }

  /**
   * Always opens the panel, reusing the draft with the given id.
   */
  public _FunctionTypes._void_P1_E0<? super String> existingDraftClick() {
    return new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String issueId) {
        Issues_RootHtmlTemplateComponent.this.setNewIssueVisibility(true, true, null, null, false, issueId);
      }
    };
  }

  /**
   * Shows or hides the new-issue panel and keeps the list area, draft, links, toolbar and filter
   * popup in step with it.
   */
  public void setNewIssueVisibility(final boolean visible, boolean reflectNewIssuePanel, Entity linkPrototype, Entity selectedIssue, boolean inward, String draftId) {
    // Showing is refused when the panel is not accessible, and nothing is changed.
    if (visible && !(((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isAccessible())) {
      return;
    }
    final Entity draft;
    if (visible) {
      // A known draft id is reused. Otherwise a new draft is taken for the current folder used as
      // a project.
      Entity fromId = DraftUtil.getDraftFromId(draftId);
      if (EntityOperations.equals(fromId, null)) {
        Entity proj = DnqUtils.as(filterData.getFolder(), "Project");
        draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getNewDraft(proj, true, CurrentUserResidence.getResident());
      } else {
        draft = fromId;
      }
    } else {
      draft = null;
    }
    // The panel's draft is cleared when hiding.
    NewIssue_HtmlTemplateComponent.set$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"), draft);
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // The script's visible flag is the inverse: the list area is visible exactly when the
        // new-issue panel is not.
        builderContext.append("var visible = ");
        builderContext.append(Boolean.toString(!(visible)));
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "bigPanel"))));
        builderContext.append("\", [])).setVisible(visible);");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The draft is passed to the client as its converted string id.
        builderContext.append("issues.setNewIssueId(\"");
        builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Key capture for the command dialog is turned on only while the list area is visible.
        builderContext.append("commandDialog && commandDialog.setCatchLetters(visible);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // inward links the draft to the selected issue; otherwise the selected issue is linked to the
    // draft. Both use the given link prototype; without one nothing is linked.
    if (!EntityOperations.equals(linkPrototype, null)) {
      if (inward) {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(draft, selectedIssue, linkPrototype);
      } else {
        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(selectedIssue, draft, linkPrototype);
      }
    }
    // The add-file menu lives under c/tb/c/ctms. It is hidden while the new-issue panel is shown
    // and shown again when the panel closes.
    if ((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("tb")).get("c") != null) {
      setAddFileMenuVisibility(getAddFileMenu((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("tb")).get("c")).get("ctms")), visible);
    }

    // The ni component's own visibility is updated only when requested.
    if (reflectNewIssuePanel) {
      ((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).setVisible(visible);
    }
    // Opening the panel hides the filter popup. Closing it shows the popup again, but only if some
    // filter option is checked.
    if (visible) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.Filter.hideFilterPopup();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else if (filterData.getCheckedOptions().isAnyChecked()) {
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.Filter.showFilterPopup();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    }
  }

  /**
   * Closes the panel and hands the created issue to the content component.
   */
  public void newIssuesCreated(Entity i) {
    setNewIssueVisibility(false, true, null, null, false, null);
    ((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).newIssueCreated(i);
  }

  /**
   * Refreshes the middle toolbar part under c/tb/c/ctms if it exists.
   */
  public void refreshToolbarUserTagsCombo() {
    refreshToolbarMiddle((CommandsToolbarMiddleSubpart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CommandsToolbarPart_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("tb")).get("c")).get("ctms"));
  }

  /**
   * Refreshes whatever shows the given issue: the new-issue panel if it is visible, else the
   * issue's row, else the whole content with focus.
   */
  private void refreshCurrentIssue(Entity issue) {
    if (((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")).isVisible()) {
      Widget.addCommandResponseSafe((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni"), HtmlTemplate.refresh((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ni")));
    } else {
      IssueItem_HtmlTemplateComponent t = getIssueItemTemplate((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")).get("il"), issue);
      if (t != null) {
        t.refreshIssue(false, true);
      } else {
        refreshAndFocusContent(((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("c")));
      }
    }
  }

  /**
   * Returns the refresh used after a drag upload: the draft editor's attachment panel for drafts,
   * else the issue row found by the i parameter built from the issue.
   */
  private _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> refreshOnUpload() {
    return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
      public void invoke(Entity issue, Boolean draft) {
        if (draft) {
          Issues_RootHtmlTemplateComponent.refreshAttachmentPanel((AttachmentPanel_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get(ParameterUtil.getParameterString("ei", new Object[]{NewIssue_HtmlTemplateComponent.get$Draft((NewIssue_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni"))}))).get("atch"));
        } else {
          Issues_RootHtmlTemplateComponent.refreshIssueItem((IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssuesContent_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).get(ParameterUtil.getParameterString("i", new Object[]{issue})));
        }
      }
    };
  }

  private void onUpload(Entity issue, boolean isDraft) {
    _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> doOnUpload = refreshOnUpload();
    doOnUpload.invoke(issue, isDraft);
  }

  /**
   * Refreshes the status line under sp/sl, for example after a custom order is created on the
   * client.
   */
  private void refreshStatusLine() {
    Widget.addCommandResponseSafe((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).get("sl"), HtmlTemplate.refresh((StatusLine_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((SearchBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("sp")).get("sl")));
  }

  /**
   * When an action controller is present, builds the parameters from the action's string values.
   * folderId and q stay strings, p becomes an Integer, f a Boolean and issueFolder an Entity.
   */
  @Override
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap();
      MapSequence.fromMap(rootMap).put("folderId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("folderId"), String.class.getName()));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("q"), String.class.getName()));
      // A missing or unconverted p ends up as the 0 first row in onEnter.
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("p"), Integer.class.getName()));
      MapSequence.fromMap(rootMap).put("f", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("f"), Boolean.class.getName()));
      MapSequence.fromMap(rootMap).put("issueFolder", (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) action.getActionParameters().get("issueFolder"), Entity.class.getName()));
      return rootMap;
    }
    // Without a controller, the base class supplies the parameters.
    return super.initTemplateParameters();
  }

  /**
   * Null-safe: a missing select-all component counts as not all selected. The static helpers below
   * follow the same rule and do nothing, or return null, when the component is missing.
   */
  private static boolean isAllIssuesSelected(SelectAllIssues_HtmlTemplateComponent component) {
    if (null != component) {
      return component.isVisibleAndAllSelected();
    }
    return false;
  }

  private static void refreshUserWatchFolders(UserWatchFolders_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  private static void reloadIssueList(IssueList_HtmlTemplateComponent component) {
    if (null != component) {
      component.reload(false);
    }
  }

  /**
   * Sets the menu's visibility to the opposite of the given flag, so visible true hides the menu.
   */
  private static void setAddFileMenuVisibility(AddFileMenu_HtmlTemplateComponent component, boolean visible) {
    if (null != component) {
      component.setVisible(!(visible));
    }
  }

  private static AddFileMenu_HtmlTemplateComponent getAddFileMenu(CommandsToolbarMiddleSubpart_HtmlTemplateComponent component) {
    if (null != component) {
      return (AddFileMenu_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(component).get("afm");
    }
    return null;
  }

  private static void refreshToolbarMiddle(CommandsToolbarMiddleSubpart_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  private static IssueItem_HtmlTemplateComponent getIssueItemTemplate(IssueList_HtmlTemplateComponent component, Entity issue) {
    if (null != component) {
      return component.getIssueItemTemplate(issue);
    }
    return null;
  }

  private static void refreshAndFocusContent(IssuesContent_HtmlTemplateComponent component) {
    if (null != component) {
      component.refreshAndFocus();
    }
  }

  private static void refreshAttachmentPanel(AttachmentPanel_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  private static void refreshIssueItem(IssueItem_HtmlTemplateComponent component) {
    if (null != component) {
      Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
    }
  }

  /**
   * Equality that accepts null: two nulls are equal, and a single null equals nothing.
   * isSameIssue, isSameWindow and isSameFolder behave the same way.
   */
  private static boolean objectsEqual(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean isSameIssue(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean isSameWindow(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Exact negation of isSameWindow. For example, null and null are not other windows, while null
   * and any id are.
   */
  private static boolean isOtherWindow(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  private static boolean isSameFolder(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
