/*
 * Renders the issue search bar and handles its actions: a saved-search/folder combobox, the query
 * input with a recent-searches drop-down, clear, move-query and edit buttons, and a nested status
 * line. A before-render handler derives the query, the current folder and two permission flags
 * from the "filterData" template parameter and the current user, and renderTemplate reads those
 * fields while it writes HTML and inline script blocks. Click and load events are routed through
 * handlers registered in initEventHandlers, which either redirect to an issues URL, open the edit
 * dialog, change the user's profile folder or answer the combobox with a JavaScript array. onEnter
 * adds a progress notice while the text index is still catching up.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.persistent.RecentQueryCache;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class SearchBar_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Query text shown in the search input. Set by the before-render handler from the filter's input
   * query, or "" when there is no "filterData" parameter, and also writable through append$Query
   * and set$Query.
   */
  private String query;
  /**
   * True only for a non-guest user with the CREATE_WATCH_FOLDER permission whose "filterData" is
   * present and parsed without errors; recomputed before each render.
   */
  private boolean canSaveSearch;
  /**
   * Gates both the "wf-can-edit" CSS class and the edit link in the markup, and is also the
   * condition attached to the editSearchLink click handler, so the three stay consistent.
   */
  private boolean canEditSavedSearch;
  /**
   * Folder taken from "filterData", or null when that parameter is absent; feeds
   * canEditSavedSearch, the putQuery redirect and the folder id and URL written into the page
   * scripts.
   */
  private Entity folder;
  /**
   * The constructors only forward to TemplateComponent; a component built with a parent is
   * attached under that parent, one built with a controller has no parent.
   */
  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public SearchBar_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public SearchBar_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Without an explicit name the template name defaults to "SearchBar".
   */
  public SearchBar_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchBar", templateParameters);
  }
  public SearchBar_HtmlTemplateComponent() {
    super(null, null, "SearchBar");
  }

  /**
   * Installs the before-render handler that fills the four fields, plus the handlers for putQuery
   * clicks, editSearchLink clicks, filterFolder Load requests and the changeContext method call.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext tcontext) {

        // Missing "filterData" yields an empty query rather than null, so the clear-link check and
        // the input value never see null from this path.
        SearchBar_HtmlTemplateComponent.this.query = ((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")) != null ? ((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFilter().getInputQuery() : "";
        SearchBar_HtmlTemplateComponent.this.folder = ((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")) == null ? null : ((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFolder();
        // The user entity is looked up again for each check; all four conditions must hold, and
        // the parse-error check runs only after the null test on "filterData".
        SearchBar_HtmlTemplateComponent.this.canSaveSearch = !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident()) && ((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")) != null && Sequence.fromIterable(((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getParseErrors()).isEmpty();
        // Requires a non-guest user and a non-null folder that is explicit and accessible for
        // UPDATE; the null test comes first so the IssueFolder calls never receive null.
        SearchBar_HtmlTemplateComponent.this.canEditSavedSearch = !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()) && !(EntityOperations.equals(SearchBar_HtmlTemplateComponent.this.folder, null)) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(SearchBar_HtmlTemplateComponent.this.folder, "IssueFolder")).isExplicit(SearchBar_HtmlTemplateComponent.this.folder) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(SearchBar_HtmlTemplateComponent.this.folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, SearchBar_HtmlTemplateComponent.this.folder);
      }
    };

    // Merges the current folder's stored query with whatever is typed in the search box and
    // redirects to the Issues page with that combined text as "q", leaving the folder context.
    addEventHandler(new TemplateEventHandler(getWidget("putQuery").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity currentFolder = SearchBar_HtmlTemplateComponent.this.folder;
        // With no folder there is nothing to merge, so the click does nothing and sends no
        // response.
        if (!(EntityOperations.equals(currentFolder, null))) {
          // Resets the profile's filterFolder so the redirected page is not scoped to the folder
          // whose query is being inlined.
          DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder", null);
          // Only trailing blanks, newlines, carriage returns and tabs are removed; leading
          // whitespace is kept.
          String searchBoxContent = StringUtils.stripEnd((String) ControllerOperations.getLabeledInputValue(SearchBar_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class), " \n\r\t");
          // Forces a separator between the folder query and the typed text. Example: folder query
          // "project: A" and box text "bug  " become "bug", then " bug", so q is "project: A bug".
          searchBoxContent = searchBoxContent == null ? "" : (searchBoxContent.startsWith(" ") ? searchBoxContent : " " + searchBoxContent);
          // The folder query is prepended to the typed text, and the redirect goes through the
          // Issues template URI with the "folderId" key.
          Widget.addCommandResponseSafe(SearchBar_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(SearchBar_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(currentFolder, "IssueFolder")).getQuery(currentFolder) + searchBoxContent, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        }
      }
    }));
    // Asks the "editFolderDialog" parameter, a supplier, for the dialog instance and shows it for
    // the filter's folder.
    addEventHandler(new TemplateEventHandler(getWidget("editSearchLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((EditWatchFolderDialog_HtmlTemplateComponent) ((_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("editFolderDialog")).invoke()).showDlg(((FilterData) SearchBar_HtmlTemplateComponent.this.getTemplateParameters().get("filterData")).getFolder());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // Condition passed with the handler; it mirrors the flag that decides whether the edit link
      // is rendered at all.
      public Boolean invoke() {
        return SearchBar_HtmlTemplateComponent.this.canEditSavedSearch;
      }
    }));
    // Answers the combobox's lazy load: reads "prefix" and "skip" from the event and returns the
    // script built by getfilterFolderData, which the client evaluates.
    addEventHandler(new TemplateEventHandler(getWidget("filterFolder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String prefix = (String) ControllerOperations.getEventParameter("prefix", String.class);
        final Integer skip = (Integer) ControllerOperations.getEventParameter("skip", Integer.class);
        final String data = SearchBar_HtmlTemplateComponent.this.getfilterFolderData(prefix, skip);
        SearchBar_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Invoked by name from the client with a "__param__folder" entity parameter converted to
    // Entity before calling changeContext.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_changeContext")) {
      public void handle() {
        SearchBar_HtmlTemplateComponent.this.changeContext((Entity) ControllerOperations.getEventParameter("__param__folder", Entity.class));
      }
    });
  }

  /**
   * Sets the query and returns this so the call can be chained while configuring the component.
   */
  public SearchBar_HtmlTemplateComponent append$Query(String s) {
    this.query = s;
    return this;
  }

  /**
   * Warns when the current filter uses text search and more than 100 documents are still waiting
   * in the text index.
   */
  protected void onEnter() {
    if (((FilterData) getTemplateParameters().get("filterData")) != null && Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getFilter().getTextSearch(null)).isNotEmpty()) {
      // The pending count is read once, so the threshold test and the percentage use the same
      // value.
      final int pendingDocs = ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs();
      if (pendingDocs > 100) {
        // The denominator is a rough total of issues plus users, raised to pendingDocs when it is
        // smaller so the percentage never goes below 0.
        int totalDocs = QueryOperations.roughSize(QueryOperations.queryGetAll("Issue")) + QueryOperations.roughSize(UserImpl.all());
        if (pendingDocs > totalDocs) {
          totalDocs = pendingDocs;
        }
        // Integer percentage of indexed documents. Example: 300 pending of 1000 gives
        // (700*100)/1000 = 70; 1500 pending against a rough total of 1000 lifts the total to 1500
        // and gives 0. The total is always above 100 here, so there is no division by zero.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInlineSystemMessage(this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Text_index_building_is_in_progress_search_results_may_be_inaccurate_{0}%_completed", new Object[]{(totalDocs - pendingDocs) * 100 / totalDocs})));
      }
    }
  }

  /**
   * Writes the whole search bar markup in order: outer container, folder combobox (west), search
   * controls and recent searches (center), status line (south), then script blocks that wire the
   * client-side widgets.
   */
  protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext tcontext) {
    String id = ParameterUtil.getParameterString("spContainer");

    // The refresh element id is registered before the hidden check, so a partial refresh can still
    // target the "spContainer" element even when the body is skipped.
    setRefreshElementId(id);

    // When tryRenderHidden returns true, none of the markup or scripts below are written.
    if (tryRenderHidden(templateParameters, tcontext, id)) {
      return;
    }
    tcontext.appendIndent();
    tcontext.append("<div id=\"");
    tcontext.append(HtmlStringUtil.html(tcontext.checkId("spContainer")));
    tcontext.append("\">");
    tcontext.appendNewLine();
    tcontext.increaseIndent();
    tcontext.appendIndent();
    tcontext.append("<div");
    tcontext.append(" cn=\"");
    // The "cn" attribute carries the widget's ref path so client events can be routed back to the
    // matching widget and handler on the server.
    tcontext.append(tcontext.getCurrentTemplateComponent().getRefPath("searchPanel"));
    tcontext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext.append(" id=\"");
    tcontext.append(HtmlStringUtil.html(tcontext.checkId("id", new Object[]{tcontext.getCurrentTemplateComponent().getFullLabeledInputName("searchPanel")})));
    tcontext.append("\"");
    tcontext.append(" class=\"jt-panel search-panel ");
    // Optional "css" parameter is appended to the panel classes; null adds nothing.
    tcontext.append(((String) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("css")) != null ? ((String) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("css")) : "");
    tcontext.append("\"");
    tcontext.append(">");
    tcontext.appendNewLine();
    tcontext.increaseIndent();
    tcontext.appendIndent();
    tcontext.append("<div class=\"jt-bl-wrapper\">");
    tcontext.appendNewLine();
    tcontext.increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<div class=\"jt-bl-west search-west\">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<div");
    tcontext
      .append(" class=\"panel ");
    // Marks the west panel when editing is allowed, in step with the edit link rendered further
    // down.
    if (((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).canEditSavedSearch) {
      tcontext
        .append("wf-can-edit");
    }
    tcontext
      .append("\"");
    tcontext
      .append(">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();

    // Registers the initial folder as the combobox's input value under its posted parameter name;
    // the returned value, not the raw folder, drives the attributes below.
    Entity value = (Entity) tcontext.getCurrentTemplateComponent().registerInputValue(new InputValue(((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).getInitialFolder()), ParameterUtil.getParameterStringWithPost(tcontext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"), true), false);

    tcontext
      .appendIndent();
    tcontext
      .append("<div");
    tcontext
      .append(" cn=\"");
    tcontext
      .append(tcontext
        .getCurrentTemplateComponent().getRefPath("filterFolder"));
    tcontext
      .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext
      .append(" id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("id", new Object[]{tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("filterFolder")})));
    tcontext
      .append("\"");
    tcontext
      .append(" class=\"combobox selectProject\" customClass=\"selectProject\" _valueId=\"");
    // The folder is written both as _valueId on the wrapper and as valueId on the input, each
    // converted with TypeConverterUtil and HTML-escaped.
    tcontext
      .append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    tcontext
      .append("\" nocircle=\"true\"");
    tcontext
      .append("><div class=\"inputWrapper\"><input tabindex=\"");
    // The combobox gets tab index 1 and the search input tab index 2, so tabbing reaches the
    // folder selector first.
    tcontext
      .append(HtmlStringUtil.html(1));
    tcontext
      .append("\" name=\"");
    tcontext
      .append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tcontext
        .getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"))));
    tcontext
      .append("\" autocomplete=\"off\" class=\"");
    // A null value marks the input with the "empty" class, matching the "Everything" placeholder
    // text used as its value.
    if (EntityOperations.equals(value, null)) {
      tcontext
        .append("empty");
    }
    tcontext
      .append("\" value=\"");
    // Shows the localized "Everything" label for a null folder, otherwise the folder's display
    // name from SpecialFolders with the same label as its fallback.
    tcontext
      .append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything") : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity f) {
          return SpecialFolders.getDisplayName(f, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything"));
        }
      }.invoke(value)));
    tcontext
      .append("\" valueId=\"");
    tcontext
      .append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    tcontext
      .append("\"/></div><a class=\"arrow\">&nbsp;</a>");
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("<div class=\"jt-bl-center search-center\">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<div");
    tcontext
      .append(" class=\"panel\"");
    tcontext
      .append(">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<span");
    tcontext
      .append(" cn=\"");
    tcontext
      .append(tcontext
        .getCurrentTemplateComponent().getRefPath("searchSubmit"));
    tcontext
      .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext
      .append(" id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("id", new Object[]{tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("searchSubmit")})));
    tcontext
      .append("\"");
    tcontext
      .append(" title=\"");
    // Localized tooltip for the search button; all localized texts here pass through
    // HtmlStringUtil.html before landing in attributes.
    tcontext
      .append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Search", new Object[]{tcontext})));
    tcontext
      .append("\"");
    tcontext
      .append(" class=\"search-panel__search-btn\"");
    tcontext
      .append(">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<span class=\"ring-font-icon ring-font-icon_search ring-input_icon__span search-panel__search-ico\"></span>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</span>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    // The toggler link's id is the one the ClassToggler script below binds to, switching the
    // "showRecentSearch" class on "spContainer".
    tcontext
      .append("<a id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("spContainer_toggler")));
    tcontext
      .append("\" class=\"search-panel__suggest-selector\" href=\"javascript:void(0)\">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<span title=\"");
    tcontext
      .append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Show_recent_searches", new Object[]{tcontext})));
    tcontext
      .append("\" class=\"search-panel__suggest-selector__in\"></span>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</a>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .appendNewLine();
    // Script text goes into the separate "__JAVASCRIPT_CONTENT__" block instead of inline with the
    // markup.
    tcontext
      .startContentBlock("__JAVASCRIPT_CONTENT__");
    tcontext
      .appendIndent();
    tcontext
      .append("Webr.component.ClassToggler.bind(\"spContainer_toggler\", \"spContainer\", \"");
    // saveBuffer and restoreBuffer wrap the class name so it is escaped as a string literal inside
    // the generated call.
    tcontext
      .saveBuffer();
    tcontext
      .append("showRecentSearch");
    tcontext
      .restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
    tcontext
      .append("\", true, null, null);");
    tcontext
      .appendNewLine();
    tcontext
      .endContentBlock();
    tcontext
      .appendIndent();
    tcontext
      .append("<span");
    tcontext
      .append(" cn=\"");
    tcontext
      .append(tcontext
        .getCurrentTemplateComponent().getRefPath("clearSearchLink"));
    tcontext
      .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext
      .append(" id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("id", new Object[]{tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("clearSearchLink")})));
    tcontext
      .append("\"");
    tcontext
      .append(" title=\"");
    tcontext
      .append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Clear_search_input", new Object[]{tcontext})));
    tcontext
      .append("\"");
    tcontext
      .append(" class=\"search-panel__clear-search\"");
    tcontext
      .append(" style=\"display: ");
    // The clear button is shown only when "filterData" exists and the query is non-empty;
    // otherwise it starts hidden with display none.
    tcontext
      .append(((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && !(isEmpty_fmzkhu_a0a0b3a22a5a01a3a5a5a2a3((((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).query)) ) ? "block" : "none");
    tcontext
      .append("\"");
    tcontext
      .append(">&times;</span>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("<div");
    tcontext
      .append(" cn=\"");
    tcontext
      .append(tcontext
        .getCurrentTemplateComponent().getRefPath("saveQueryBtn"));
    tcontext
      .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext
      .append(" id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("id", new Object[]{tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("saveQueryBtn")})));
    tcontext
      .append("\"");
    tcontext
      .append(" class=\"search-panel-input\"");
    tcontext
      .append(">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();

    tcontext
      .appendIndent();
    // The search input is nested in the "saveQueryBtn" div; its name is the posted parameter name
    // for "searchField", which the handlers read back.
    tcontext
      .append("<input");
    tcontext
      .append(" name=\"");
    tcontext
      .append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(tcontext
        .getCurrentTemplateComponent().getFullLabeledInputName("searchField"))));
    tcontext
      .append("\"");
    tcontext
      .append(" cn=\"");
    tcontext
      .append(tcontext
        .getCurrentTemplateComponent()
        .getRefPath("searchField"));
    tcontext
      .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext
      .append(" id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("id", new Object[]{tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("searchField")})));
    tcontext
      .append("\"");
    tcontext
      .append(" tabindex=\"");
    tcontext
      .append(HtmlStringUtil.html(2));
    tcontext
      .append("\"");
    tcontext
      .append(" class=\"jt-input input-text searchQueryText\"");
    // The localizer writes the placeholder text straight into tcontext, so nothing is appended
    // between the opening and closing quotes here.
    tcontext
      .append(" placeholder=\"");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SearchBar.Enter_search_request", tcontext);
    tcontext
      .append("\"");
    tcontext
      .append(" type=\"text\" value=\"");
    // Registers the query as the input's value and writes the registered value, HTML-escaped, into
    // the value attribute.
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .getCurrentTemplateComponent().registerInputValue(new InputValue(((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).query), ParameterUtil.getParameterStringWithPost(tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("searchField"), true), false)));
    tcontext
      .append("\"/>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    // The "recentSearches" table holds the list that the toggler reveals.
    tcontext
      .append("<table id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("recentSearches")));
    tcontext
      .append("\" class=\"recent-search\">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<tr>");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<td>");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<div class=\"suggest\">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<ul>");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();

    // One list item per recent query of the "searchRequest" entity; an empty result leaves an
    // empty list.
    for (String recentQuery : RecentQueryCache.getRecentQueries(((Entity) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")), false)) {

      tcontext
        .appendIndent();
      tcontext
        .append("<li class=\"option\">");
      tcontext
        .appendNewLine();
      tcontext
        .increaseIndent();
      tcontext
        .appendIndent();
      tcontext
        .append("<a");
      tcontext
        .append(" href=\"");
      // Each entry links to the Issues page with the recent query as its "q" parameter, converted
      // by the typeConvertManager and HTML-escaped.
      tcontext
        .append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", recentQuery, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      })));
      tcontext
        .append("\">");
      // The query text is HTML-escaped both in the href and in the link text.
      tcontext
        .append(HtmlStringUtil.html(recentQuery));
      tcontext
        .append("</a>");
      tcontext
        .appendNewLine();
      tcontext
        .decreaseIndent();
      tcontext
        .appendIndent();
      tcontext
        .append("</li>");
      tcontext
        .appendNewLine();
    }

    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</ul>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</td>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</tr>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</table>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("<span");
    tcontext
      .append(" cn=\"");
    tcontext
      .append(tcontext
        .getCurrentTemplateComponent().getRefPath("putQuery"));
    tcontext
      .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tcontext);
    tcontext
      .append(" id=\"");
    tcontext
      .append(HtmlStringUtil.html(tcontext
        .checkId("id", new Object[]{tcontext
          .getCurrentTemplateComponent().getFullLabeledInputName("putQuery")})));
    tcontext
      .append("\"");
    tcontext
      .append(" title=\"");
    tcontext
      .append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Move_query_to_the_search_input", new Object[]{tcontext})));
    tcontext
      .append("\"");
    tcontext
      .append(" class=\"search-panel__context-btn ");
    // The move-query button is greyed out when there is no filter, no folder or a hidden special
    // folder; clicks still reach the handler, which acts only when a folder is set.
    if (((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) == null || EntityOperations.equals(((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null) || SpecialFolders.isHidden(((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())) {
      tcontext
        .append("search-panel__context-btn_disabled");
    }
    tcontext
      .append("\"");
    tcontext
      .append(">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("<span class=\"ring-font-icon ring-font-icon_chevron-right\"></span>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</span>");
    tcontext
      .appendNewLine();

    // The edit link exists only when canEditSavedSearch is true, the same value the click handler
    // checks.
    if (((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).canEditSavedSearch) {
      tcontext
        .appendIndent();
      tcontext
        .append("<a");
      tcontext
        .append(" cn=\"");
      tcontext
        .append(tcontext
          .getCurrentTemplateComponent().getRefPath("editSearchLink"));
      tcontext
        .append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(tcontext);
      tcontext
        .append(" id=\"");
      tcontext
        .append(HtmlStringUtil.html(tcontext
          .checkId("id", new Object[]{tcontext
            .getCurrentTemplateComponent().getFullLabeledInputName("editSearchLink")})));
      tcontext
        .append("\"");
      tcontext
        .append(" title=\"");
      // Title wording depends on whether the folder is an IssueTag; both variants insert the
      // folder name, with a null-name default from IssueFolderImpl.
      tcontext
        .append(HtmlStringUtil.html(!DnqUtils._instanceOf(((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).folder, "IssueTag") ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Edit_saved_search_{0}", new Object[]{tcontext, HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).folder, "name", String.class, IssueFolderImpl.getNullName()))}) : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Edit_tag_{0}", new Object[]{tcontext, HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((SearchBar_HtmlTemplateComponent) tcontext.getCurrentTemplateComponent()).folder, "name", String.class, IssueFolderImpl.getNullName()))})));
      tcontext
        .append("\"");
      tcontext
        .append(" class=\"search-panel__context-edit-btn action\"");
      tcontext
        .append(" href=\"javascript:void(0)\">");
      tcontext
        .appendNewLine();
      tcontext
        .increaseIndent();
      tcontext
        .appendIndent();
      tcontext
        .append("<span class=\"small-edit-ico font-icon icon-pen2\"></span>");
      tcontext
        .appendNewLine();
      tcontext
        .decreaseIndent();
      tcontext
        .appendIndent();
      tcontext
        .append("</a>");
      tcontext
        .appendNewLine();
      tcontext
        .appendIndent();
      tcontext
        .append("");
      tcontext
        .appendNewLine();
    }
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("<div class=\"search-south\">");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    // The status line is built only when both "filterData" and "pagerInfo" are present; it
    // receives those two and the edit-dialog supplier.
    if (((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && ((PagerInfo) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")) != null) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", (FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      childTemplateParameters.put("editFolderDialog", (_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("editFolderDialog"));
      TemplateComponent currentTemplateComponent = tcontext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sl";
        // A child named "sl" from an earlier build is reused with fresh parameters, so its state
        // carries over between renders.
        childTemplateComponent = tcontext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the status line is created detached, with no controller,
        // parent or template name.
        childTemplateComponent = (TemplateComponent) new StatusLine_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("sl");
      TemplateComponent currentTemplateComponent1 = tcontext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registers the child under its template name before building it, so its events can be
        // resolved through this component.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's markup in place into the same builder.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, tcontext);

    }
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .appendNewLine();
    tcontext
      .startContentBlock("__JAVASCRIPT_CONTENT__");
    tcontext
      .appendIndent();
    // Binds REST helpers to the search field, keyed by the fully qualified id of the current
    // folder field.
    tcontext
      .append("charisma.RestMethods.bind(cr.findGlobal(\"");
    tcontext
      .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
    tcontext
      .append("\", []), new charisma.RestMethods(\"");
    // Uses the folder field set before rendering, not the value registered for the combobox, so a
    // hidden folder still supplies its id here.
    tcontext
      .append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(folder)));
    tcontext
      .append("\"));");
    tcontext
      .appendNewLine();
    tcontext
      .endContentBlock();
    // Only when the filter has a non-empty input query does the page ask the search field to
    // underline its content.
    if (((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && isNotEmpty_fmzkhu_a0a0a81a5a2a3((((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery()))) {
      tcontext
        .appendIndent();
      tcontext
        .appendNewLine();
      tcontext
        .startContentBlock("__JAVASCRIPT_CONTENT__");
      tcontext
        .appendIndent();
      // The underline call is deferred by 100 ms on the client.
      tcontext
        .append("window.setTimeout(function () {");
      tcontext
        .appendNewLine();
      tcontext
        .increaseIndent();
      tcontext
        .appendIndent();
      tcontext
        .append("charisma.RestMethods.$(cr.findGlobal(\"");
      tcontext
        .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
      tcontext
        .append("\", [])).underline(3);");
      tcontext
        .appendNewLine();
      tcontext
        .decreaseIndent();
      tcontext
        .appendIndent();
      tcontext
        .append("}, 100);");
      tcontext
        .appendNewLine();
      tcontext
        .endContentBlock();
    }
    tcontext
      .appendIndent();
    tcontext
      .appendNewLine();
    tcontext
      .startContentBlock("__JAVASCRIPT_CONTENT__");
    tcontext
      .appendIndent();
    // Gives the shared client controller the folder's search URL and the search field, whose
    // callback opens suggestions.
    tcontext
      .append("commonController.setSearchUrl(\"");
    tcontext
      .append(JsStringUtil.stringLiteral(SpecialFolders.getUrl(folder, "")));
    tcontext
      .append("\");");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("commonController.setSearchField(cr.findGlobal(\"");
    tcontext
      .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
    tcontext
      .append("\", []), function () {");
    tcontext
      .appendNewLine();
    tcontext
      .increaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("charisma.RestMethods.$(cr.findGlobal(\"");
    tcontext
      .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
    tcontext
      .append("\", [])).suggest();");
    tcontext
      .appendNewLine();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("});");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("cr.findGlobal(\"");
    tcontext
      .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
    // Turns on change watching for the search field, with a 200 ms delay set on the next line.
    tcontext
      .append("\", []).attachWatcher(true);");
    tcontext
      .appendNewLine();
    tcontext
      .appendIndent();
    tcontext
      .append("cr.findGlobal(\"");
    tcontext
      .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
    tcontext
      .append("\", []).setWatcherDelay(200);");
    tcontext
      .appendNewLine();
    tcontext
      .endContentBlock();
    tcontext
      .decreaseIndent();
    tcontext
      .appendIndent();
    tcontext
      .append("</div>");
    tcontext
      .appendNewLine();
  }

  /**
   * Builds the component tree without markup: the same "sl" status-line child and the same guard
   * as in renderTemplate, so both agree on which children exist.
   */
  protected void doBuildComponentTree(Map<String, Object> templateParameters, TBuilderContext tcontext) {
    if (((FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")) != null && ((PagerInfo) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")) != null) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("filterData", (FilterData) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("pagerInfo", (PagerInfo) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
      childTemplateParameters.put("editFolderDialog", (_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) tcontext.getCurrentTemplateComponent().getTemplateParameters().get("editFolderDialog"));
      TemplateComponent currentTemplateComponent = tcontext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent = null;
      if (currentTemplateComponent != null) {
        String childTemplateName = "sl";
        childTemplateComponent = tcontext.getOldChildTemplateComponent(childTemplateName);
        // Reuses an existing "sl" child with new parameters, otherwise creates one attached to the
        // current component.
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new StatusLine_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }

        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // With no current component the child is created from its parameters alone and is not
        // added to any parent.
        childTemplateComponent = new StatusLine_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, tcontext);
    }
  }

  /**
   * Returns the bookmark content supplied by ScriptletBookmark.getContent.
   */
  public String getScriptletBookmark() {
    return ScriptletBookmark.getContent();
  }

  /**
   * Stores the chosen folder in the user's profile, disables the search field on the client, then
   * redirects to the folder's URL carrying the text currently in the search field.
   */
  private void changeContext(final Entity folder) {
    DirectedAssociationSemantics.setToOne(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserProfile(CurrentUserResidence.getResident()), "filterFolder", folder);
    // The disable script is queued before the redirect, so the field is locked while the new page
    // loads.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext tcontext) {
        tcontext
          .appendIndent();
        tcontext
          .appendIndent();
        tcontext
          .append("cr.findGlobal(\"");
        tcontext
          .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
        tcontext
          .append("\", []).disabled = true;");
        tcontext
          .appendNewLine();
        tcontext
          .appendNewLine();
      }
    }, false, this)));
    // The redirect URL comes from SpecialFolders.getUrl, using the folder and the posted search
    // field text.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, SpecialFolders.getUrl(folder, (String) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("searchField")).getWidgetId(), String.class))));
  }

  /**
   * Returns null for a missing filter, a null folder or a hidden special folder, so the combobox
   * shows "Everything" in those cases.
   */
  private Entity getInitialFolder() {
    final Entity folder = ((FilterData) getTemplateParameters().get("filterData")) != null ? ((FilterData) getTemplateParameters().get("filterData")).getFolder() : null;
    return EntityOperations.equals(folder, null) || SpecialFolders.isHidden(folder) ? null : folder;
  }

  /**
   * Sends a script that puts the given text into the search field and runs underline on it; the
   * text is escaped as a JavaScript string literal.
   */
  public void setSearchFieldValue(final String query) {
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext tcontext) {
        tcontext
          .appendIndent();
        tcontext
          .appendIndent();
        tcontext
          .append("cr.findGlobal(\"");
        tcontext
          .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
        tcontext
          .append("\", []).value = \"");
        tcontext
          .append(JsStringUtil.stringLiteral(query));
        tcontext
          .append("\";");
        tcontext
          .appendNewLine();
        tcontext
          .appendIndent();
        tcontext
          .append("charisma.RestMethods.$(cr.findGlobal(\"");
        tcontext
          .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "searchField"))));
        tcontext
          .append("\", [])).underline();");
        tcontext
          .appendNewLine();
        tcontext
          .appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Builds the script answering the combobox load: a JavaScript array "a" of folder entries
   * followed by update(a) on the filterFolder widget.
   */
  public String getfilterFolderData(final String prefix, final Integer skip) {
    Iterable<Entity> records = SpecialFolders.getIssueFolders(CurrentUserResidence.getResident());
    boolean remote = false;
    int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts at 0 and ends at the record count, so a single pass can list every folder
    // visible to the current user.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext tcontext) {
        tcontext
          .appendIndent();
        tcontext
          .appendIndent();
        // The array is assembled as script text; "first" tracks whether a comma is needed before
        // the next element.
        tcontext
          .append("var a = [");
        boolean first = true;
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything");
        // The "Everything" entry is added first, with an empty id and empty: true, only when its
        // localized label is non-empty.
        if (emptyValue != null && emptyValue.length() > 0) {
          tcontext
            .append("{text: \"");
          tcontext
            .append(JsStringUtil.stringLiteral(emptyValue));
          tcontext
            .append("\", id: \"");
          tcontext
            .append("\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Same display-name rule as the combobox value in renderTemplate, so list text and
        // selected text agree.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity f) {
            return SpecialFolders.getDisplayName(f, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything"));
          }
        };

        int count = 0;

        // Skips "from" records, then takes at most "to" entries. Example: 3 folders give
        // "Everything" plus three entries.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // A comma precedes each entry except the first element of the array, whether that is
          // "Everything" or the first folder.
          if (!(first)) {
            tcontext
              .append(",");
          } else {
            first = false;
          }
          tcontext
            .append("{text: \"");
          tcontext
            .append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          tcontext
            .append("\", id: \"");
          // Entry ids use the typeConvertManager's string form of the entity, escaped as a string
          // literal.
          tcontext
            .append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          tcontext
            .append("\", empty: false}");
        }

        // With records left after the loop, size is capped at "to"; otherwise the exact count
        // from+count becomes both size and "to" and exactSize is set.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }


        tcontext
          .append("];");
        tcontext
          .appendNewLine();
        tcontext
          .appendIndent();
        tcontext
          .append("cr.findGlobal(\"");
        // Hands the array to the filterFolder widget on the client.
        tcontext
          .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(tcontext.getCurrentTemplateComponent(), "filterFolder"))));
        tcontext
          .append("\", []).update(a)");
        tcontext
          .append(";");
        tcontext
          .appendNewLine();
        tcontext
          .appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Static accessor for the query that returns null for a null instance.
   */
  public static String get$Query(SearchBar_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.query;
    }
    return null;
  }

  /**
   * Sets the query and returns the value, or returns null and changes nothing for a null instance.
   */
  public static String set$Query(SearchBar_HtmlTemplateComponent instance, String value) {
    if (instance != null) {
      instance.query = value;
      return value;
    }
    return null;
  }

  /**
   * True for null or a zero-length string; used for the clear button's visibility.
   */
  public static boolean isEmpty_fmzkhu_a0a0b3a22a5a01a3a5a5a2a3(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * True only for a non-null string of length above zero; used to decide whether the underline
   * script is emitted.
   */
  public static boolean isNotEmpty_fmzkhu_a0a0a81a5a2a3(String value) {
    return value != null && value.length() > 0;
  }

}
