/*
 * Builds the server-side component tree for the issue list page and reacts to the events it
 * raises. onEnter resolves the project from "projectKey" and records it on the user's profile. It
 * then reuses or loads a search request, runs the search into a FilterData, sets the page title
 * and prepares a PagerInfo, all kept in this component's template variables. renderTemplate and
 * doBuildComponentTree create or reuse the same ten child components in the same order and hand
 * them those variables plus callbacks made by this class. Event handlers send client clicks and
 * "methodCall_" events to methods that refresh children or queue JavaScript responses. Nearly
 * every method runs inside the shared transaction executor pattern.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.core.util.StringHashMap;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.commands.CommandDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.CommandsToolbarPart_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.Content_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.FileAction;
import jetbrains.charisma.smartui.content.IssueList_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.Issue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.SelectAllIssues_HtmlTemplateComponent;
import jetbrains.charisma.smartui.content.TopToolbar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterResults_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.FiltersSideBar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.filter.Sidebars_HtmlTemplateComponent;
import jetbrains.charisma.smartui.inplaceIssueEdit.EditIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.newInplaceIssue.NewIssue_HtmlTemplateComponent;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.panel.attachment.AddAttachmentDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.panel.attachment.AttachmentPanel_HtmlTemplateComponent;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.report.EditReportDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.screenshot.AddScreenshotDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.viewSettings.ViewSettingsDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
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
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Page component registered under the template name "Issues". Its state is held in two maps
 * inherited from TemplateComponent: template parameters (projectKey, q, p, f) and template
 * variables (searchRequest, filterData, pagerInfo, title). Children are reached by their ref names
 * through getChildrenTemplateComponents, so any child lookup here assumes that renderTemplate or
 * doBuildComponentTree has already attached that child. A lookup made before that returns null and
 * the following cast or call fails.
 */
public class Issues_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Nested use with a parent component but no action controller; the given parameters become this
   * component's template parameters.
   */
  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Nested use without parameters; they are supplied later through setTemplateParameters, as
   * getTemplateComponent does.
   */
  public Issues_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level use driven by an action controller. initTemplateParameters reads this controller's
   * action parameters when no map is supplied by other means.
   */
  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Most general form; either the controller or the parent may be null and is passed through
   * unchanged.
   */
  public Issues_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone instance with the fixed template name "Issues", no parent and no controller.
   */
  public Issues_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Issues", templateParameters);

  }

  /**
   * Parameterless standalone instance. getTemplateComponent uses it when the builder context has
   * no current component and then sets the parameters itself.
   */
  public Issues_RootHtmlTemplateComponent() {
    super(null, null, "Issues");

  }

  /**
   * Registers every client event this page answers. Widget events are resolved by walking child
   * names with FakeTemplateComponent.getChild, so a renamed child or widget breaks the event path.
   * Method-call events are keyed by "methodCall_" plus the method name and read their arguments
   * from event parameters named "__param__" plus the argument name.
   */
  protected void initEventHandlers() {
    // Print click: redirects the browser to the "PrintIssues" template. It carries over this
    // page's projectKey and q parameters, so the printed list uses the same project and query.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("printIssues").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getRedirectResponse(UrlUtil.getHtmlTemplateUri("PrintIssues", "projectKey", new QueryParameter("projectKey", (String) getTemplateParameters().get("projectKey"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) getTemplateParameters().get("q"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
      }
    }));
    // The sort link in the search bar opens the view settings dialog on tab 1. The toolbar's view
    // settings button below opens the same dialog on tab 0.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("sortByLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showOptions(1);
      }
    }));
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "c"), "tb").getWidget("viewSettings").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        showOptions(0);
      }
    }));
    // Save search: the search bar's current field value must be non-empty. An empty or missing
    // value shows an error message for 2000 ms and saves nothing.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("saveSearchLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The search field is found through the widget named by the "searchField" request
        // parameter inside the child "sp". Its value is read again in the else branch, so both
        // reads must resolve to the same widget.
        if (StringUtils.isEmpty(ControllerOperations.getLabeledInputValue((((SearchBar_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField"))).getWidgetId(), String.class))) {
          Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(Issues_RootHtmlTemplateComponent.this, "Can't save empty search.", 2000));
        } else {
          (((EditWatchFolderDialog_HtmlTemplateComponent) (getChildrenTemplateComponents((Searches_HtmlTemplateComponent) (getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) (getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb"))).get("s"))).get("edt")))).saveSearch(((FilterData) getTemplateVariables().get("filterData")).getProject(), ControllerOperations.getLabeledInputValue((((SearchBar_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField"))).getWidgetId(), String.class), new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity f) {
              // Callback run after the watch-folder dialog saves the entity: it queues a refresh
              // of the watch folders sidebar, reached through sb, then s, then sqsb. The new saved
              // search then appears without a page reload.
              Widget.addCommandResponseSafe(((WatchFoldersSideBar_HtmlTemplateComponent) (getChildrenTemplateComponents((Searches_HtmlTemplateComponent) (getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) (getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb"))).get("s"))).get("sqsb"))), HtmlTemplate.refresh(((WatchFoldersSideBar_HtmlTemplateComponent) (getChildrenTemplateComponents((Searches_HtmlTemplateComponent) (getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) (getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sb"))).get("s"))).get("sqsb")))));
            }
          });
        }
      }
    }));
    // Save report: opens the report dialog with the project from filterData and the current search
    // text. On success it redirects to the "Dashboard" template with query parameter tab set to 1.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(FakeTemplateComponent.getChild(this, "sp"), "sl").getWidget("saveReportLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The search bar is captured in a final local because the success callback runs later and
        // uses it as the source of the redirect response.
        final SearchBar_HtmlTemplateComponent t = ((SearchBar_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp"));
        ((EditReportDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ed")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity r) {
            Widget.addCommandResponseSafe(t, BaseHtmlTemplate.redirect(t, UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new QueryParameter("tab", Integer.valueOf(1), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
          }
        }, ((FilterData) getTemplateVariables().get("filterData")).getProject(), ControllerOperations.getLabeledInputValue((((SearchBar_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("sp")).getWidget(ParameterUtil.getParameterString("searchField"))).getWidgetId(), String.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Second callback given to this handler: returns whether the current user holds
      // PermissionImpl.CREATE_WATCH_FOLDER. The permission is checked for the current resident
      // user each time it is invoked.
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident());
      }
    }));
    // From here on, each handler maps one method-call event to the public or private method of the
    // same name. For methods that return a callback, the returned value is discarded here and the
    // call only has the method's side effects.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onCommandSubmit")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.onCommandSubmit();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_selectedIssuesGetter")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.selectedIssuesGetter();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_tagChanged")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.tagChanged();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getTagChangedListener")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.getTagChangedListener();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshAfterSort")) {
      public void handle() {
        // The new query string arrives as event parameter "__param__query" and is written into the
        // search bar's field.
        Issues_RootHtmlTemplateComponent.this.refreshAfterSort(ControllerOperations.<String>getEventParameter("__param__query", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_checkAll")) {
      public void handle() {
        // Both arguments are converted from event parameters by type: the filter group as
        // BaseField and the anchor element id as String.
        Issues_RootHtmlTemplateComponent.this.checkAll(ControllerOperations.<BaseField>getEventParameter("__param__filterGroup", BaseField.class), ControllerOperations.<String>getEventParameter("__param__anchorId", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_checkFilterParam")) {
      public void handle() {
        // Unboxes "__param__checked" with booleanValue, so this event must carry that parameter; a
        // missing one throws NullPointerException before checkFilterParam runs.
        Issues_RootHtmlTemplateComponent.this.checkFilterParam(ControllerOperations.<FilterParam>getEventParameter("__param__filterParam", FilterParam.class), ControllerOperations.<Boolean>getEventParameter("__param__checked", Boolean.class).booleanValue(), ControllerOperations.<String>getEventParameter("__param__anchorId", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_refreshAfterFilter")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.refreshAfterFilter(ControllerOperations.<String>getEventParameter("__param__query", String.class), ControllerOperations.<String>getEventParameter("__param__anchorId", String.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showAddFileDlg")) {
      public void handle() {
        // The focused issue arrives as an Entity converted from "__param__focusedIssue"; the three
        // attachment events below use the same parameter.
        Issues_RootHtmlTemplateComponent.this.showAddFileDlg(ControllerOperations.<Entity>getEventParameter("__param__focusedIssue", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_takeScreenshot")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.takeScreenshot(ControllerOperations.<Entity>getEventParameter("__param__focusedIssue", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_pasteFromClipboard")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.pasteFromClipboard(ControllerOperations.<Entity>getEventParameter("__param__focusedIssue", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_pasteFromClipboardNoPreview")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.pasteFromClipboardNoPreview(ControllerOperations.<Entity>getEventParameter("__param__focusedIssue", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getFileAction")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.getFileAction();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_createOnAttachmentAdd")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.createOnAttachmentAdd();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getProject")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.getProject();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showOptions")) {
      public void handle() {
        // "__param__tab" is converted to Integer and auto-unboxed into showOptions' int parameter,
        // so a missing tab value throws before the dialog opens.
        Issues_RootHtmlTemplateComponent.this.showOptions(ControllerOperations.<Integer>getEventParameter("__param__tab", Integer.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_onNewIssueFinish")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.onNewIssueFinish();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newIssueLinkClick")) {
      public void handle() {
        Issues_RootHtmlTemplateComponent.this.newIssueLinkClick();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_setNewIssueVisibility")) {
      public void handle() {
        // Both Boolean parameters are unboxed, so the event must send "__param__visible" and
        // "__param__reflectNewIssuePanel".
        Issues_RootHtmlTemplateComponent.this.setNewIssueVisibility(ControllerOperations.<Boolean>getEventParameter("__param__visible", Boolean.class).booleanValue(), ControllerOperations.<Boolean>getEventParameter("__param__reflectNewIssuePanel", Boolean.class).booleanValue());
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_newIssuesCreated")) {
      public void handle() {
        // The created issue arrives in "__param__i" and goes straight to newIssuesCreated.
        Issues_RootHtmlTemplateComponent.this.newIssuesCreated(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class));
      }
    });
  }

  /**
   * Every method below that uses this.executor relies on this per-request executor. It supplies
   * the session that prolog, start and epilog open and close.
   */
  protected void createExecutor() {
    this.executor = new PerRequestTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Runs when the page is entered and prepares the template variables that rendering and the event
   * methods read. filterData, searchRequest and pagerInfo must be set here before renderTemplate
   * passes them to the children.
   */
  protected void onEnter() {
    // Defaults "f" to false so the Boolean later passed to the content child as "f" is never null
    // when the request left it out.
    if (this.getTemplateParameters().get("f") == null) {
      this.getTemplateParameters().put("f", false);
    }
    // Looked up before any session is suspended, through getProject's own executor handling. The
    // result may be null; the title code below checks for that.
    final Entity project = this.getProject();
    final Entity currentUser = CurrentUserResidence.getResident();

    // The database work is gathered into one closure so it can run either directly in the current
    // session or inside a separate transient session, depending on the user type below.
    _FunctionTypes._void_P0_E0 txn = new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Saves the page's project as the "filterProject" association of the current user's
        // profile.
        DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).getUserProfile(currentUser), "filterProject", project);
        // searchRequest is fetched only when the variable is still null. A request already stored
        // on this component is kept across repeated entries.
        if (EntityOperations.equals((Entity) Issues_RootHtmlTemplateComponent.this.getTemplateVariables().get("searchRequest"), null)) {
          Issues_RootHtmlTemplateComponent.this.getTemplateVariables().put("searchRequest", SearchRequestImpl.getSearchRequest(currentUser));
        }
        // filterData is always recomputed by running the search request against the project with
        // the raw "q" parameter, so it reflects the current query on every entry.
        Issues_RootHtmlTemplateComponent.this.getTemplateVariables().put("filterData", (((SearchRequestImpl) DnqUtils.getPersistentClassInstance((Entity) Issues_RootHtmlTemplateComponent.this.getTemplateVariables().get("searchRequest"), "SearchRequest")).search(project, (String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"), (Entity) Issues_RootHtmlTemplateComponent.this.getTemplateVariables().get("searchRequest"))));
        ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).updateLastActivity(currentUser);
        // Title joins up to three parts with " | ". Example: q "  bug " and a project named "Core"
        // in an app named "App" give "bug | Project: Core | App". With empty q it is "Project:
        // Core | App", with no project it is "bug | App", and a project without a name shows
        // "<undefined>".
        Issues_RootHtmlTemplateComponent.this.getTemplateVariables().put("title", ((StringUtils.isNotEmpty(StringUtils.trim((String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q"))) ? StringUtils.trim((String) Issues_RootHtmlTemplateComponent.this.getTemplateParameters().get("q")) + " | " : "") + (!EntityOperations.equals(project, null) ? "Project: " + PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>") + " | " : "") + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
      }
    };
    // Guests run the closure in whatever session is already current. All other users get a
    // dedicated transient session named "onEnter_0".
    if (((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).isGuest(currentUser)) {
      txn.invoke();
    } else {
      // Any session already bound to the thread is suspended first so the new session does not mix
      // with it, and it is resumed in the outer finally.
      TransientStoreSession superSession = DnqUtils.getCurrentTransientSession();
      if (superSession != null) TransientStoreUtil.suspend(superSession);

      try {
        TransientStoreSession ts = DnqUtils.beginTransientSession("onEnter_0", true);
        // abort is handed any failure from the closure. The inner finally then calls commit on the
        // same session whether or not abort ran.
        try {
          txn.invoke();
        } catch (Throwable ex) {
          TransientStoreUtil.abort(ex, ts);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(ts);
        }
      } finally {
        // Restores the suspended outer session even when the closure or commit threw; nothing is
        // resumed when none was suspended.
        if (superSession != null) DnqUtils.resumeTransientSession(superSession);
      }
    }
    // The pager is only prepared when a search request exists; without one pagerInfo stays unset
    // and children receive null for it.
    if (!(EntityOperations.equals((Entity) this.getTemplateVariables().get("searchRequest"), null))) {
      // "p" is the first row offset and defaults to 0 when absent. Example: p 50 starts the page
      // at row 50.
      int firstRow = ((Integer) this.getTemplateParameters().get("p")) != null ? (Integer) this.getTemplateParameters().get("p") : 0;
      this.getTemplateVariables().put("pagerInfo", new PagerInfo());
      final Entity searchRequest = (Entity) this.getTemplateVariables().get("searchRequest");
      final FilterData filterData = (FilterData) this.getTemplateVariables().get("filterData");
      ((PagerInfo) this.getTemplateVariables().get("pagerInfo")).setUpdate(new _FunctionTypes._void_P1_E0<PagerInfo>() {
        public void invoke(PagerInfo it) {
          // resultsPerPage is read from the search request on every update and unboxed into an
          // int, so the search request must hold a value for it.
          int resultsPerPage = (Integer) PrimitiveAssociationSemantics.get(searchRequest, "resultsPerPage", Integer.class, null);
          // Asks for at least firstRow plus the smaller of two pages and one and a half times the
          // last PAGE_SIZES entry (integer division). Example: firstRow 50, resultsPerPage 25 and
          // a last size of 100 give 50 + min(50, 150) = 100. The tuple's first item is the count
          // found and the second tells whether that count is exact.
          Tuples._2<Integer, Boolean> atLeastBaseResults = MultiTuple.<Integer,Boolean>empty2().assign(filterData.getAtLeastBaseResults(firstRow + Math.min(resultsPerPage * 2, (((int) Sequence.fromIterable(PagerInfo.PAGE_SIZES).last()) * 3) / 2)));
          // The pager starts at firstRow with the count found so far and the page size; the last
          // argument is passed through unchanged.
          it.init(firstRow, atLeastBaseResults._0(), resultsPerPage, 4);
          it.setExactTotalSize(atLeastBaseResults._1());
        }
      });
      ((PagerInfo) this.getTemplateVariables().get("pagerInfo")).update();
    }
  }

  /**
   * Writes the page HTML and builds each child in document order. A child's output lands where its
   * block sits, so moving a block moves that part of the page.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {

    // The outer panel's id comes from the "id" request parameter, or else the full labeled input
    // name of "bigPanel". Registering it as the refresh element id lets a later refresh of this
    // component replace that element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bigPanel"));
    setRefreshElementId(id);
    // When tryRenderHidden handles the component, rendering stops here and none of the children
    // below are created or attached in this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Creates the client-side App.APP instance in the JavaScript block before any child is
    // rendered. The setNewInlineIssue call at the end of this method depends on that instance
    // existing.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.smartui.App.APP = new charisma.smartui.App();");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    Map<String, Object> childTemplateParameters;

    {
      /*ui*/
      childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      // The header gets the project key and a callback from newIssueLinkClick. The callback is
      // created now, during rendering, and runs later when the new-issue link is clicked.
      childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
      
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ui";                                 
        // Reuses the child of the same name from the previous render when there is one, keeping
        // its state and only replacing its parameters. Otherwise a new child is created under this
        // component. Every block below repeats this pattern.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);  
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);                            
        }                                                                                                 
      } else {                                                           
        // With no current component the child is created standalone and gets its parameters
        // afterwards; it is then not attached to any parent.
        childTemplateComponent = new Header_HtmlTemplateComponent();  
        childTemplateComponent.setTemplateParameters(childTemplateParameters);                                   
      }
      // The ref name is what getChildrenTemplateComponents lookups such as get("ui") match, so it
      // must equal the name the event methods use.
      childTemplateComponent.setRefName("ui");                            

      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null){
        // Attaching before building means the child is already reachable from this component while
        // it renders its own subtree.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters1;

    {
      /*ni*/
      childTemplateParameters1 = new StringHashMap<>();
      // The new-issue panel gets the finish callback, which decides between showing the created
      // issue and just hiding the panel, and the file action dispatcher shared with the content
      // child.
      childTemplateParameters1.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters1.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
      
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "ni";                                 
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 == null) {
          childTemplateComponent1 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);  
        } else {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent1 = new NewIssue_HtmlTemplateComponent();  
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);                                   
      }
      childTemplateComponent1.setRefName("ni");                            

      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent3 != null){
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
      }
      new AbstractWrapper(childTemplateComponent1) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    }
    builderContext.appendIndent();
    // Opens the outer panel whose widget "bigPanel" setNewIssueVisibility shows or hides on the
    // client. Its cn attribute carries the ref path so the client can find this widget.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bigPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id passes through checkId and is HTML-escaped before being written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bigPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel default-layout\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // North region holding the search bar.
    builderContext.append("<div class=\"jt-bl-north north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> childTemplateParameters2;

    {
      /*sp*/
      childTemplateParameters2 = new StringHashMap<>();
      // The search bar gets the stored search request, filter data and pager, and the project
      // taken from filterData. This requires onEnter to have stored filterData, or getProject here
      // throws NullPointerException.
      childTemplateParameters2.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      childTemplateParameters2.put("project", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData")).getProject());
      childTemplateParameters2.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("pagerInfo"));
      
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "sp";                                 
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 == null) {
          childTemplateComponent2 = new SearchBar_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters2);  
        } else {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent2 = new SearchBar_HtmlTemplateComponent();  
        childTemplateComponent2.setTemplateParameters(childTemplateParameters2);                                   
      }
      childTemplateComponent2.setRefName("sp");                            

      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent5 != null){
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent2, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // West region with a fixed id "il_west", checked by the builder context, holding the sidebars.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("il_west")));
    builderContext.append("\" class=\"jt-bl-west west\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Map<String, Object> childTemplateParameters3;

    {
      /*sb*/
      childTemplateParameters3 = new StringHashMap<>();
      // Unlike the search bar, the sidebars get the project from a fresh getProject call with the
      // "projectKey" parameter and READ_ISSUE permission.
      childTemplateParameters3.put("project", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
      childTemplateParameters3.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters3.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      // The tag-changed listener lets the sidebars ask this page to refresh the issue list through
      // tagChanged.
      childTemplateParameters3.put("tagChanged", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagChangedListener());
      
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "sb";                                 
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 == null) {
          childTemplateComponent3 = new Sidebars_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters3);  
        } else {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent3 = new Sidebars_HtmlTemplateComponent();  
        childTemplateComponent3.setTemplateParameters(childTemplateParameters3);                                   
      }
      childTemplateComponent3.setRefName("sb");                            

      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent7 != null){
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent3, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // Center region with the fixed id "il_center", holding the content child.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("il_center")));
    builderContext.append("\" class=\"jt-bl-center center\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.flush();
    Map<String, Object> childTemplateParameters4;

    {
      /*c*/
      childTemplateParameters4 = new StringHashMap<>();
      childTemplateParameters4.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters4.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      childTemplateParameters4.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("pagerInfo"));
      childTemplateParameters4.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
      // The content child receives "f", which onEnter defaulted to false, plus the same search
      // request, filter data, pager and file action dispatcher.
      childTemplateParameters4.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
      
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "c";                                 
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 == null) {
          childTemplateComponent4 = new Content_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters4);  
        } else {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent4 = new Content_HtmlTemplateComponent();  
        childTemplateComponent4.setTemplateParameters(childTemplateParameters4);                                   
      }
      childTemplateComponent4.setRefName("c");                            

      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent9 != null){
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent4, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes, in order, the center region, the wrapper and the outer panel opened above; the
    // indent changes mirror the increases made when they were opened.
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
    Map<String, Object> childTemplateParameters5;

    {
      /*vsd*/
      childTemplateParameters5 = new StringHashMap<>();
      // The view settings dialog gets only filterData at render time; showOptions passes the tab,
      // search request and callback when it opens it.
      childTemplateParameters5.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      
      TemplateComponent currentTemplateComponent10 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent10 != null) {
        String childTemplateName = "vsd";                                 
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 == null) {
          childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent10, childTemplateName, childTemplateParameters5);  
        } else {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent();  
        childTemplateComponent5.setTemplateParameters(childTemplateParameters5);                                   
      }
      childTemplateComponent5.setRefName("vsd");                            

      TemplateComponent currentTemplateComponent11 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent11 != null){
        currentTemplateComponent11.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);
      }
      new AbstractWrapper(childTemplateComponent5) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent5, builderContext);
    }
    Map<String, Object> childTemplateParameters6;

    {
      /*aa*/
      childTemplateParameters6 = new StringHashMap<>();
      
      TemplateComponent currentTemplateComponent12 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent6;
      if (currentTemplateComponent12 != null) {
        String childTemplateName = "aa";                                 
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent6 == null) {
          childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent12, childTemplateName, childTemplateParameters6);  
        } else {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent();  
        childTemplateComponent6.setTemplateParameters(childTemplateParameters6);                                   
      }
      childTemplateComponent6.setRefName("aa");                            

      TemplateComponent currentTemplateComponent13 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent13 != null){
        currentTemplateComponent13.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);
      }
      new AbstractWrapper(childTemplateComponent6) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent6, builderContext);
    }
    Map<String, Object> childTemplateParameters7;

    {
      /*as*/
      childTemplateParameters7 = new StringHashMap<>();
      
      TemplateComponent currentTemplateComponent14 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent7;
      if (currentTemplateComponent14 != null) {
        String childTemplateName = "as";                                 
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent7 == null) {
          childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent14, childTemplateName, childTemplateParameters7);  
        } else {
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent();  
        childTemplateComponent7.setTemplateParameters(childTemplateParameters7);                                   
      }
      childTemplateComponent7.setRefName("as");                            

      TemplateComponent currentTemplateComponent15 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent15 != null){
        currentTemplateComponent15.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);
      }
      new AbstractWrapper(childTemplateComponent7) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent7, builderContext);
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Hands the header's "newIssueLink" widget to App.APP. The "ui" child must already be built
    // and attached above, or the lookup by ref name returns null.
    builderContext.append("charisma.smartui.App.APP.setNewInlineIssue(cr.findGlobal(\"");
    builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("ui")).getWidget("newIssueLink").getWidgetId()));
    builderContext.append("\", []));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Defines the page-level getSelectedIssueId function; the command dialog receives the
    // JavaScript expression "getSelectedIssueId()" as its focused issue getter.
    builderContext.append("var getSelectedIssueId = charisma.smartui.App.getSelectedIssueId;");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    Map<String, Object> childTemplateParameters8;

    {
      /*cd*/
      childTemplateParameters8 = new StringHashMap<>();
      childTemplateParameters8.put("focusedIssueGetter", "getSelectedIssueId()");
      // The command dialog gets callbacks for the selected issues and for what to refresh after a
      // command. Both are created now and run when the dialog asks for them.
      childTemplateParameters8.put("selectedIssuesGetter", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedIssuesGetter());
      childTemplateParameters8.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      
      TemplateComponent currentTemplateComponent16 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent8;
      if (currentTemplateComponent16 != null) {
        String childTemplateName = "cd";                                 
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent8 == null) {
          childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent16, childTemplateName, childTemplateParameters8);  
        } else {
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent();  
        childTemplateComponent8.setTemplateParameters(childTemplateParameters8);                                   
      }
      childTemplateComponent8.setRefName("cd");                            

      TemplateComponent currentTemplateComponent17 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent17 != null){
        currentTemplateComponent17.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent8, builderContext);
    }
    Map<String, Object> childTemplateParameters9;

    {
      /*ed*/
      childTemplateParameters9 = new StringHashMap<>();
      
      TemplateComponent currentTemplateComponent18 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent9;
      if (currentTemplateComponent18 != null) {
        String childTemplateName = "ed";                                 
        childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent9 == null) {
          childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent18, childTemplateName, childTemplateParameters9);  
        } else {
          childTemplateComponent9.setTemplateParameters(childTemplateParameters9);                            
        }                                                                                                 
      } else {                                                           
        childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent();  
        childTemplateComponent9.setTemplateParameters(childTemplateParameters9);                                   
      }
      childTemplateComponent9.setRefName("ed");                            

      TemplateComponent currentTemplateComponent19 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent19 != null){
        currentTemplateComponent19.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);
      }
      new AbstractWrapper(childTemplateComponent9) {
        public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
          return false;
        }
      };
      TemplateComponent.buildTemplateComponent(childTemplateComponent9, builderContext);
    }
  }

  /**
   * Builds the same ten children in the same order with the same parameters as renderTemplate,
   * without writing HTML. Any change to a child's parameters must be made in both methods or the
   * two trees differ.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters;

    {
      /*ui*/
              childTemplateParameters = new StringHashMap<>();
      childTemplateParameters.put("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("projectKey"));
      childTemplateParameters.put("onNewIssueClick", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).newIssueLinkClick());
      
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "ui";                                 
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);                            
        } else {
          childTemplateComponent = new Header_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);  
        }                                                                                                 
        // Here the child is attached to the current component on both the reuse and the create
        // path before buildComponentTree recurses into it. Unlike renderTemplate, no ref name is
        // set here.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);                                                                                                    
      } else {                                                           
        // Without a current component the child is built with its parameters passed to the
        // constructor, and it is not attached anywhere.
        childTemplateComponent = new Header_HtmlTemplateComponent(childTemplateParameters);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    Map<String, Object> childTemplateParameters1;

    {
      /*ni*/
              childTemplateParameters1 = new StringHashMap<>();
      childTemplateParameters1.put("onFinish", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onNewIssueFinish());
      childTemplateParameters1.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
      
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent1;
      if (currentTemplateComponent1 != null) {
        String childTemplateName = "ni";                                 
        childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent1 != null) {
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);                            
        } else {
          childTemplateComponent1 = new NewIssue_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);  
        }                                                                                                 
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);                                                                                                    
      } else {                                                           
        childTemplateComponent1 = new NewIssue_HtmlTemplateComponent(childTemplateParameters1);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
    }
    Map<String, Object> childTemplateParameters2;

    {
      /*sp*/
              childTemplateParameters2 = new StringHashMap<>();
      childTemplateParameters2.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters2.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      // As in renderTemplate, the search bar's project comes from filterData, which must already
      // be stored.
      childTemplateParameters2.put("project", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData")).getProject());
      childTemplateParameters2.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("pagerInfo"));
      
      TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent2;
      if (currentTemplateComponent2 != null) {
        String childTemplateName = "sp";                                 
        childTemplateComponent2 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent2 != null) {
          childTemplateComponent2.setTemplateParameters(childTemplateParameters2);                            
        } else {
          childTemplateComponent2 = new SearchBar_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters2);  
        }                                                                                                 
        currentTemplateComponent2.addChildTemplateComponent(childTemplateComponent2.getTemplateName(), childTemplateComponent2);                                                                                                    
      } else {                                                           
        childTemplateComponent2 = new SearchBar_HtmlTemplateComponent(childTemplateParameters2);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent2, builderContext);
    }
    Map<String, Object> childTemplateParameters3;

    {
      /*sb*/
              childTemplateParameters3 = new StringHashMap<>();
      childTemplateParameters3.put("project", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getProject());
      childTemplateParameters3.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters3.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      childTemplateParameters3.put("tagChanged", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTagChangedListener());
      
      TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent3;
      if (currentTemplateComponent3 != null) {
        String childTemplateName = "sb";                                 
        childTemplateComponent3 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent3 != null) {
          childTemplateComponent3.setTemplateParameters(childTemplateParameters3);                            
        } else {
          childTemplateComponent3 = new Sidebars_HtmlTemplateComponent(currentTemplateComponent3, childTemplateName, childTemplateParameters3);  
        }                                                                                                 
        currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent3.getTemplateName(), childTemplateComponent3);                                                                                                    
      } else {                                                           
        childTemplateComponent3 = new Sidebars_HtmlTemplateComponent(childTemplateParameters3);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent3, builderContext);
    }
    Map<String, Object> childTemplateParameters4;

    {
      /*c*/
              childTemplateParameters4 = new StringHashMap<>();
      childTemplateParameters4.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("searchRequest"));
      childTemplateParameters4.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      childTemplateParameters4.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("pagerInfo"));
      childTemplateParameters4.put("addFileAction", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getFileAction());
      childTemplateParameters4.put("f", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("f"));
      
      TemplateComponent currentTemplateComponent4 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent4;
      if (currentTemplateComponent4 != null) {
        String childTemplateName = "c";                                 
        childTemplateComponent4 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent4 != null) {
          childTemplateComponent4.setTemplateParameters(childTemplateParameters4);                            
        } else {
          childTemplateComponent4 = new Content_HtmlTemplateComponent(currentTemplateComponent4, childTemplateName, childTemplateParameters4);  
        }                                                                                                 
        currentTemplateComponent4.addChildTemplateComponent(childTemplateComponent4.getTemplateName(), childTemplateComponent4);                                                                                                    
      } else {                                                           
        childTemplateComponent4 = new Content_HtmlTemplateComponent(childTemplateParameters4);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent4, builderContext);
    }
    Map<String, Object> childTemplateParameters5;

    {
      /*vsd*/
              childTemplateParameters5 = new StringHashMap<>();
      childTemplateParameters5.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("filterData"));
      
      TemplateComponent currentTemplateComponent5 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent5;
      if (currentTemplateComponent5 != null) {
        String childTemplateName = "vsd";                                 
        childTemplateComponent5 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent5 != null) {
          childTemplateComponent5.setTemplateParameters(childTemplateParameters5);                            
        } else {
          childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent(currentTemplateComponent5, childTemplateName, childTemplateParameters5);  
        }                                                                                                 
        currentTemplateComponent5.addChildTemplateComponent(childTemplateComponent5.getTemplateName(), childTemplateComponent5);                                                                                                    
      } else {                                                           
        childTemplateComponent5 = new ViewSettingsDialog_HtmlTemplateComponent(childTemplateParameters5);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent5, builderContext);
    }
    Map<String, Object> childTemplateParameters6;

    {
      /*aa*/
              childTemplateParameters6 = new StringHashMap<>();
      
      TemplateComponent currentTemplateComponent6 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent6;
      if (currentTemplateComponent6 != null) {
        String childTemplateName = "aa";                                 
        childTemplateComponent6 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent6 != null) {
          childTemplateComponent6.setTemplateParameters(childTemplateParameters6);                            
        } else {
          childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent6, childTemplateName, childTemplateParameters6);  
        }                                                                                                 
        currentTemplateComponent6.addChildTemplateComponent(childTemplateComponent6.getTemplateName(), childTemplateComponent6);                                                                                                    
      } else {                                                           
        childTemplateComponent6 = new AddAttachmentDialog_HtmlTemplateComponent(childTemplateParameters6);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent6, builderContext);
    }
    Map<String, Object> childTemplateParameters7;

    {
      /*as*/
              childTemplateParameters7 = new StringHashMap<>();
      
      TemplateComponent currentTemplateComponent7 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent7;
      if (currentTemplateComponent7 != null) {
        String childTemplateName = "as";                                 
        childTemplateComponent7 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent7 != null) {
          childTemplateComponent7.setTemplateParameters(childTemplateParameters7);                            
        } else {
          childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent(currentTemplateComponent7, childTemplateName, childTemplateParameters7);  
        }                                                                                                 
        currentTemplateComponent7.addChildTemplateComponent(childTemplateComponent7.getTemplateName(), childTemplateComponent7);                                                                                                    
      } else {                                                           
        childTemplateComponent7 = new AddScreenshotDialog_HtmlTemplateComponent(childTemplateParameters7);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent7, builderContext);
    }
    Map<String, Object> childTemplateParameters8;

    {
      /*cd*/
              childTemplateParameters8 = new StringHashMap<>();
      // The focused issue getter is a JavaScript expression string evaluated on the client, not a
      // server callback.
      childTemplateParameters8.put("focusedIssueGetter", "getSelectedIssueId()");
      childTemplateParameters8.put("selectedIssuesGetter", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).selectedIssuesGetter());
      childTemplateParameters8.put("onSubmit", ((Issues_RootHtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).onCommandSubmit());
      
      TemplateComponent currentTemplateComponent8 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent8;
      if (currentTemplateComponent8 != null) {
        String childTemplateName = "cd";                                 
        childTemplateComponent8 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent8 != null) {
          childTemplateComponent8.setTemplateParameters(childTemplateParameters8);                            
        } else {
          childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent(currentTemplateComponent8, childTemplateName, childTemplateParameters8);  
        }                                                                                                 
        currentTemplateComponent8.addChildTemplateComponent(childTemplateComponent8.getTemplateName(), childTemplateComponent8);                                                                                                    
      } else {                                                           
        childTemplateComponent8 = new CommandDialog_HtmlTemplateComponent(childTemplateParameters8);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent8, builderContext);
    }
    Map<String, Object> childTemplateParameters9;

    {
      /*ed*/
              childTemplateParameters9 = new StringHashMap<>();
      
      TemplateComponent currentTemplateComponent9 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent9;
      if (currentTemplateComponent9 != null) {
        String childTemplateName = "ed";                                 
        childTemplateComponent9 = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent9 != null) {
          childTemplateComponent9.setTemplateParameters(childTemplateParameters9);                            
        } else {
          childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent(currentTemplateComponent9, childTemplateName, childTemplateParameters9);  
        }                                                                                                 
        currentTemplateComponent9.addChildTemplateComponent(childTemplateComponent9.getTemplateName(), childTemplateComponent9);                                                                                                    
      } else {                                                           
        childTemplateComponent9 = new EditReportDialog_HtmlTemplateComponent(childTemplateParameters9);              
      }
      TemplateComponent.buildComponentTree(childTemplateComponent9, builderContext);
    }
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Returns the callback the command dialog runs after a command is submitted. The surrounding
   * transaction only covers creating the callback; its body runs later in whatever session is
   * active then.
   */
  public _FunctionTypes._void_P0_E0 onCommandSubmit() {
    // Shared transaction pattern: if the executor's session is already the thread's session, work
    // joins it and nothing is opened or closed here. Otherwise prolog opens a session, start
    // begins work, and epilog in finally closes it. Nested calls between these methods therefore
    // run in one session.
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // While the inline new-issue panel is visible, only that panel is refreshed and no count
          // message is shown.
          if (((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            ((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).refresh(false);
          } else {
            // When the select-all control under c, il and sai is visible with everything selected,
            // the command may have touched issues not shown, so the whole window is reloaded.
            // Otherwise only the dialog's selected issues are refreshed in the list.
            if (((SelectAllIssues_HtmlTemplateComponent) getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) getChildrenTemplateComponents((Content_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).get("sai")).isVisibleAndAllSelected()) {
              Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.reloadWindow(Issues_RootHtmlTemplateComponent.this));
            } else {
              ((IssueList_HtmlTemplateComponent) getChildrenTemplateComponents((Content_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).refreshIssues(((CommandDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd")).getSelectedIssues());
            }
            // Example: a command on 3 issues shows "3 issues updated." for 3000 ms; the count
            // comes from the command dialog, not from the list.
            Widget.addCommandResponseSafe(Issues_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(Issues_RootHtmlTemplateComponent.this, ((CommandDialog_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("cd")).getIssuesCount() + " issues updated.", 3000));
          }
        }
      };
    } catch (Throwable ex) {
      // With its own session, the executor handles the failure and DoNothingException is thrown
      // instead. When joined to an outer session, runtime exceptions pass unchanged and checked
      // ones are wrapped in RuntimeException.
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
   * Returns the callback that tells the command dialog which issues a command applies to, decided
   * at call time rather than now.
   */
  public _FunctionTypes._return_P0_E0<? extends Iterable<Entity>> selectedIssuesGetter() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P0_E0<Iterable<Entity>>() {
        public Iterable<Entity> invoke() {
          if (((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            // null while the new-issue panel is visible, so commands then have no selected issues
            // from the list.
            return null;
          } else {
            if (((SelectAllIssues_HtmlTemplateComponent) getChildrenTemplateComponents((IssueList_HtmlTemplateComponent) getChildrenTemplateComponents((Content_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il")).get("sai")).isVisibleAndAllSelected()) {
              // With select-all active, every issue of the current search is returned from
              // filterData, not just the rows on the page.
              return ((FilterData) getTemplateVariables().get("filterData")).getIssues(true, true, false);
            } else {
              // Otherwise the issues come from the checked "hiddenCheckedIssue" inputs of the
              // request, converted to entities.
              return ControllerOperations.<Entity>getLabeledInputValues("hiddenCheckedIssue", Entity.class, true);
            }
          }
        }
      };
    } catch (Throwable ex) {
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
   * Queues a refresh of the issue list under the content child and always returns true when no
   * exception is thrown.
   */
  public boolean tagChanged() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Widget.addCommandResponseSafe((((IssueList_HtmlTemplateComponent) (getChildrenTemplateComponents((Content_HtmlTemplateComponent) (getChildrenTemplateComponents(this).get("c"))).get("il")))), HtmlTemplate.refresh((((IssueList_HtmlTemplateComponent) (getChildrenTemplateComponents((Content_HtmlTemplateComponent) (getChildrenTemplateComponents(this).get("c"))).get("il"))))));
      return true;
    } catch (Throwable ex) {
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

  public _FunctionTypes._return_P0_E0<? extends Boolean> getTagChangedListener() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The page is captured so the listener can call tagChanged later. At that time tagChanged
      // runs its own transaction check.
      final Issues_RootHtmlTemplateComponent issuesTemplate = this;
      return new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return issuesTemplate.tagChanged();
        }
      };
    } catch (Throwable ex) {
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
   * Writes the given query into the search bar's field. It is reached from the "refreshAfterSort"
   * event and from the view settings callback in showOptions.
   */
  private void refreshAfterSort(String query) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((SearchBar_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("sp")).setSearchFieldValue(query);
    } catch (Throwable ex) {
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
   * setAllChecked on filterData changes the checked state for the whole group and returns the
   * resulting query string, which then drives the filter results popup. When called from an event
   * the executor session is already active, so the nested refreshAfterFilter joins it.
   */
  public void checkAll(BaseField filterGroup, final String anchorId) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String query = ((FilterData) getTemplateVariables().get("filterData")).setAllChecked(filterGroup);
      refreshAfterFilter(query, anchorId);
    } catch (Throwable ex) {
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
   * Like checkAll, but changes a single filter parameter to the given checked state before
   * refreshing the results popup.
   */
  public void checkFilterParam(FilterParam filterParam, boolean checked, final String anchorId) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String query = ((FilterData) getTemplateVariables().get("filterData")).setChecked(filterParam, checked);
      refreshAfterFilter(query, anchorId);
    } catch (Throwable ex) {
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
   * Updates the filter results popup under sb, fb and fr and shows it next to the element with the
   * given anchor id. When nothing is checked, it also schedules the popup to hide.
   */
  private void refreshAfterFilter(final String query, final String anchorId) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      FilterResults_HtmlTemplateComponent fiterResults = (FilterResults_HtmlTemplateComponent) getChildrenTemplateComponents((FiltersSideBar_HtmlTemplateComponent) getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("sb")).get("fb")).get("fr");
      // The popup receives the query and the page's project key as template variables before it is
      // loaded and refreshed.
      fiterResults.getTemplateVariables().put("query", query);
      fiterResults.getTemplateVariables().put("projectKey", (String) getTemplateParameters().get("projectKey"));
      // When any filter parameter is checked the popup shows the unfiltered size from
      // getSize(false). Otherwise count is set to -1 and no size is computed.
      boolean anyChecked = ((FilterData) getTemplateVariables().get("filterData")).isAnyChecked();
      if (anyChecked) {
        int size = ((FilterData) getTemplateVariables().get("filterData")).getSize(false);
        fiterResults.getTemplateVariables().put("count", size);
      } else {
        fiterResults.getTemplateVariables().put("count", -0x01);
      }
      // The load response is queued before the refresh response for the same popup component.
      Widget.addCommandResponseSafe(fiterResults, HtmlTemplate.load(fiterResults));
      Widget.addCommandResponseSafe(fiterResults, HtmlTemplate.refresh(fiterResults));
      // this is passed as the builder's current component, so the sb lookup inside the script
      // builder starts from this page.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // Any pending hide timer on the popup is cleared first, so a hide scheduled by an
          // earlier call cannot close the popup just shown.
          builderContext.append("if (cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sb")).get("fb")).getWidget("filterResults").getWidgetId()));
          builderContext.append("\", []).hideTimeout) {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("window.clearTimeout(cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sb")).get("fb")).getWidget("filterResults").getWidgetId()));
          builderContext.append("\", []).hideTimeout);");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sb")).get("fb")).getWidget("filterResults").getWidgetId()));
          builderContext.append("\", []).show(false, $(document.getElementById(\"");
          // The anchor id is escaped as a JavaScript string literal; the popup is positioned
          // relative to that element's parent.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(anchorId));
          builderContext.append("\")).parent().get(0));");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
      // With nothing checked, the popup hides itself after 3000 ms and clears its stored timer
      // handle. The next call can then tell whether a hide is still pending.
      if (!(anyChecked)) {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sb")).get("fb")).getWidget("filterResults").getWidgetId()));
            builderContext.append("\", []).hideTimeout = window.setTimeout(function () {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sb")).get("fb")).getWidget("filterResults").getWidgetId()));
            builderContext.append("\", []).hideTimeout = null;");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sb")).get("fb")).getWidget("filterResults").getWidgetId()));
            builderContext.append("\", []).hide();");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}, 3000);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
      }
    } catch (Throwable ex) {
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
   * Opens the attachment dialog for the focused issue, with a new callback from
   * createOnAttachmentAdd that refreshes the right part of the page once a file is added.
   */
  public void showAddFileDlg(Entity focusedIssue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddAttachmentDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("aa")).showDlg(focusedIssue, createOnAttachmentAdd());
    } catch (Throwable ex) {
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
   * Starts a screenshot capture for the issue through the screenshot dialog, with the same kind of
   * refresh callback as file uploads.
   */
  public void takeScreenshot(Entity focusedIssue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("as")).takeScreenshot(focusedIssue, createOnAttachmentAdd());
    } catch (Throwable ex) {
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
   * Pastes an image from the clipboard through the screenshot dialog for the issue, using the same
   * refresh callback.
   */
  public void pasteFromClipboard(Entity focusedIssue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("as")).pasteFromClipboard(focusedIssue, createOnAttachmentAdd());
    } catch (Throwable ex) {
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
   * Same as pasteFromClipboard but calls the dialog's no-preview variant.
   */
  public void pasteFromClipboardNoPreview(Entity focusedIssue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((AddScreenshotDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("as")).pasteFromClipboardNoPreview(focusedIssue, createOnAttachmentAdd());
    } catch (Throwable ex) {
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
   * Returns the dispatcher given to the new-issue panel and the content child. It maps each
   * FileAction to the matching method of this page, and each of those checks the transaction state
   * itself when invoked. A null action makes the switch throw NullPointerException.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super FileAction> getFileAction() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P2_E0<Entity, FileAction>() {
        public void invoke(Entity i, FileAction action) {
          switch (action) {
            case UPLOAD_FILE:
              Issues_RootHtmlTemplateComponent.this.showAddFileDlg(i);
              break;
            case TAKE_SCREENSHOT:
              Issues_RootHtmlTemplateComponent.this.takeScreenshot(i);
              break;
            case PASTE_IMAGE:
              Issues_RootHtmlTemplateComponent.this.pasteFromClipboard(i);
              break;
            case PASTE_IMAGE_NO_PREVIEW:
              Issues_RootHtmlTemplateComponent.this.pasteFromClipboardNoPreview(i);
              break;
            default:
              new RuntimeException("Unknown action for file menu!");
          }
        }
      };
    } catch (Throwable ex) {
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
   * Returns the callback run after an attachment is added to an issue. What it refreshes depends
   * on whether the new-issue panel is visible when it runs.
   */
  public _FunctionTypes._void_P1_E0<? super Entity> createOnAttachmentAdd() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          // Commits the changes made so far in the current transient session before anything is
          // refreshed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // While creating a new issue, the attachment panel under ni, ei and atch is marked with
          // "outlineLast" and refreshed, instead of touching the issue list.
          if (((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()) {
            ((AttachmentPanel_HtmlTemplateComponent) getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch")).getTemplateVariables().put("outlineLast", true);
            Widget.addCommandResponseSafe((((AttachmentPanel_HtmlTemplateComponent) getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch"))), HtmlTemplate.refresh((((AttachmentPanel_HtmlTemplateComponent) getChildrenTemplateComponents((EditIssue_HtmlTemplateComponent) getChildrenTemplateComponents((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).get("ei")).get("atch")))));
          } else {
            // Otherwise the issue's row is found in the list by the key ParameterUtil builds from
            // "i" and the issue. If the list or the row is absent, for example because the issue
            // is not on the current page, nothing is refreshed.
            IssueList_HtmlTemplateComponent issuesList = (IssueList_HtmlTemplateComponent) getChildrenTemplateComponents((Content_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("c")).get("il");
            if (issuesList != null) {
              Issue_HtmlTemplateComponent issueTemplate = (Issue_HtmlTemplateComponent) getChildrenTemplateComponents(issuesList).get(ParameterUtil.getParameterString("i", issue));
              if (issueTemplate != null) {
                issueTemplate.refreshIssue(true, true);
              }
            }
          }
        }
      };
    } catch (Throwable ex) {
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
   * Looks up the project for the "projectKey" parameter through ProjectImpl.findProjectSecured
   * with READ_ISSUE permission. It is called from onEnter, from both tree builders and by event,
   * and does the lookup again on every call.
   */
  public Entity getProject() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return ProjectImpl.findProjectSecured((String) getTemplateParameters().get("projectKey"), PermissionImpl.READ_ISSUE);
    } catch (Throwable ex) {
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
   * Opens the view settings dialog on the given tab with the current search request and filter
   * data. Tab 0 comes from the toolbar button and tab 1 from the sort link.
   */
  private void showOptions(int tab) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((ViewSettingsDialog_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("vsd")).showDlg(tab, (Entity) getTemplateVariables().get("searchRequest"), (FilterData) getTemplateVariables().get("filterData"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // After the dialog applies its changes, the search field is set to the query built from
          // the checked filters. The script below then clicks the search bar's "searchSubmit"
          // widget, so the page reloads with that query.
          Issues_RootHtmlTemplateComponent.this.refreshAfterSort(((FilterData) getTemplateVariables().get("filterData")).getCheckedFilter().build());
          Issues_RootHtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TemplateComponent) getChildrenTemplateComponents(builderContext.getCurrentTemplateComponent()).get("sp")).getWidget("searchSubmit").getWidgetId()));
              builderContext.append("\", []).click();");
              builderContext.appendNewLine();
              builderContext.appendNewLine();
            }
          }, false, Issues_RootHtmlTemplateComponent.this)));
        }
      });
    } catch (Throwable ex) {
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
   * Returns the new-issue panel's finish callback. A true flag treats the issue as created and
   * shows it, false only hides the panel. reflectNewIssuePanel is false there, so the panel's own
   * visibility is not changed. A null flag fails on unboxing.
   */
  public _FunctionTypes._void_P2_E0<? super Entity, ? super Boolean> onNewIssueFinish() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Issues_RootHtmlTemplateComponent t = this;
      return new _FunctionTypes._void_P2_E0<Entity, Boolean>() {
        public void invoke(Entity issue, Boolean created) {
          if (created) {
            t.newIssuesCreated(issue);
          } else {
            t.setNewIssueVisibility(false, false);
          }
        }
      };
    } catch (Throwable ex) {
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
   * Returns the header link's callback, which toggles the new-issue mode. It passes the inverse of
   * the panel's current visibility and asks for the panel itself to be updated too.
   */
  public _FunctionTypes._void_P0_E0 newIssueLinkClick() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          setNewIssueVisibility(!(((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(Issues_RootHtmlTemplateComponent.this).get("ni")).isVisible()), true);
        }
      };
    } catch (Throwable ex) {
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
   * Switches the page between the issue list and the inline new-issue panel. Nothing happens when
   * the new-issue panel reports it is not accessible.
   */
  public void setNewIssueVisibility(final boolean visible, boolean reflectNewIssuePanel) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if ((((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("ni"))).isAccessible()) {
        final Entity draft;
        // Showing the panel loads the current user's draft issue; hiding it uses null.
        if (visible) {
          draft = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getDraft(CurrentUserResidence.getResident());
        } else {
          draft = null;
        }

        // Example for visible true: the script hides bigPanel, passes the draft's id to
        // App.setNewIssueId, sets the new-issue state active and calls setCatchLetters(false). For
        // false every flag is inverted.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("bigPanel").getWidgetId()));
            builderContext.append("\", [])).setVisible(");
            builderContext.append(Boolean.toString(!(visible)));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.setNewIssueId(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.App.APP.setNewIssueActive(");
            builderContext.append(Boolean.toString(visible));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.smartui.NewCommandDialog.instance.setCatchLetters(");
            builderContext.append(Boolean.toString(!(visible)));
            builderContext.append(");");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, this)));
        // The commands part of the toolbar under c, tb and c is hidden while the panel is shown,
        // but only when that child exists.
        if ((CommandsToolbarPart_HtmlTemplateComponent) getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) getChildrenTemplateComponents((Content_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("c")).get("tb")).get("c") != null) {
          ((CommandsToolbarPart_HtmlTemplateComponent) getChildrenTemplateComponents((TopToolbar_HtmlTemplateComponent) getChildrenTemplateComponents((Content_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("c")).get("tb")).get("c")).setVisible(!(visible));
        }
        // The panel's own visibility is set only when asked. The finish callback skips it, and
        // newIssueLinkClick and newIssuesCreated request it.
        if (reflectNewIssuePanel) ((NewIssue_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("ni")).setVisible(visible);
      }
    } catch (Throwable ex) {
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
   * Runs after an issue is created inline. It hides the new-issue mode, records the issue for the
   * content child, refreshes that child and then focuses the issue list on the client.
   */
  public void newIssuesCreated(Entity i) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran;
    boolean useExec;
    tran = exec.getThreadSession();
    if ((tran != null && tran == exec.getSession())) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The "createdIssues" variable is replaced with a new list each time, so after this call it
      // holds only the issue just created.
      setNewIssueVisibility(false, true);
      ((Content_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("c")).getTemplateVariables().put("createdIssues", ListSequence.<Entity>fromList(new ArrayList<Entity>()));
      ListSequence.fromList((List) ((Content_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("c")).getTemplateVariables().get("createdIssues")).addElement(i);
      // The refresh is queued before the focus script, and both are queued on the content child
      // rather than on this page.
      Widget.addCommandResponseSafe(((Content_HtmlTemplateComponent) (getChildrenTemplateComponents(this).get("c"))), HtmlTemplate.refresh(((Content_HtmlTemplateComponent) (getChildrenTemplateComponents(this).get("c")))));
      ((Content_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("c")).addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          // The 10 ms timeout delays clearing the selection, focusing the list and outlining until
          // the script runs after this response.
          builderContext.append("window.setTimeout(function () {");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.clearSelection();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.focus();");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("charisma.smartui.App.APP.issuesList.outline();");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("}, 10);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, ((Content_HtmlTemplateComponent) getChildrenTemplateComponents(this).get("c")))));
    } catch (Throwable ex) {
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
   * When driven by an action controller, the four parameters are read as strings from the action
   * and converted by the type convert manager: "projectKey" and "q" to String, "p" to Integer and
   * "f" to Boolean. Without a controller the inherited parameters are used.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = this.templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<>();
      MapSequence.fromMap(rootMap).put("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) (action.getActionParameters().get("projectKey"))), "java.lang.String"));
      MapSequence.fromMap(rootMap).put("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) (action.getActionParameters().get("q"))), "java.lang.String"));
      MapSequence.fromMap(rootMap).put("p", (Integer) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) (action.getActionParameters().get("p"))), "java.lang.Integer"));
      MapSequence.fromMap(rootMap).put("f", (Boolean) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) (action.getActionParameters().get("f"))), "java.lang.Boolean"));
      return rootMap;
    }
    return super.initTemplateParameters();
  }

  /**
   * Returns the component to use for this template in the current build. It reuses the old child
   * of that name when one exists, otherwise creates one under the current component, or a
   * standalone one when there is no current component. The given parameters always replace the
   * component's parameters, even for a reused one.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new Issues_RootHtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new Issues_RootHtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
