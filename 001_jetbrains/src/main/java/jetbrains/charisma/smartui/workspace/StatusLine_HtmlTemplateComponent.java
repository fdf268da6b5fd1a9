/*
 * Renders the search status line: a reports dropdown with one create link per configured report
 * setting plus CSV-export and release-notes entries, the issue count, an optional "sorted by" text
 * and a save-search link. The before-render handler recomputes the shared fields sort,
 * canSaveSearch, isGuest and hasResults. renderTemplate reads them through the current template
 * component to pick disabled styles and titles. The click handlers registered in initEventHandlers
 * read the same fields, so they act on the values from the most recent render. onEnter builds
 * queryString from the filter's folder projects and query, and getMenuItemUrl appends it to every
 * report-create link.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;


import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.matrixReport.MatrixReportRenderingSettings;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.search.FieldSort;
import jetbrains.charisma.smartui.parser.search.SortProperty;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.report.ReportsSettings;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.charisma.smartui.watchFolder.EditWatchFolderDialog_HtmlTemplateComponent;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component; its inputs are the "filterData", "pagerInfo" and "editFolderDialog" template
 * parameters plus the current user.
 */
public class StatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True only when the current user holds CREATE_WATCH_FOLDER, filter data is present and the
   * parsed query has no parse errors; it gates the save-search click, the save-search title and
   * the disabled style of the report-create links.
   */
  private boolean canSaveSearch;
  /**
   * Sort properties copied from the filter data on each render; an empty sequence suppresses the
   * "sorted by" text entirely.
   */
  private Iterable<SortProperty> sort;
  /**
   * Guest flag of the current user, set before each render; for guests the CSV entry is styled
   * disabled and its click handler does nothing.
   */
  private boolean isGuest;
  /**
   * Whether the filter produced results; when false both export entries are styled disabled and
   * their click handlers do nothing.
   */
  private boolean hasResults;
  /**
   * Root URI captured in onEnter.
   */
  private String baseUrl;
  /**
   * Parameter string built in onEnter from the folder's projects and the trimmed query;
   * getMenuItemUrl prefixes it with "?" when it is non-empty.
   */
  private String queryString;

  /**
   * The constructors differ only in which of root controller and parent component they pass; the
   * two that take no name use the template name "StatusLine".
   */
  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String selfTemplateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, selfTemplateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String selfTemplateName) {
    super(null, parentTemplateComponent, selfTemplateName);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController rootController, String selfTemplateName, Map<String, Object> templateParameters) {
    super(rootController, null, selfTemplateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(TemplateActionController rootController, TemplateComponent parentTemplateComponent, String selfTemplateName, Map<String, Object> templateParameters) {
    super(rootController, parentTemplateComponent, selfTemplateName, templateParameters);
  }

  public StatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatusLine", templateParameters);
  }

  public StatusLine_HtmlTemplateComponent() {
    super(null, null, "StatusLine");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render; getSort and hasResults are called on filterData directly, so the
    // "filterData" parameter must be set whenever this component renders.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Materialised as a list so renderTemplate's emptiness check and getSortByString's loop
        // both iterate the same contents.
        sort = Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getSort()).toListSequence();
        Entity user = CurrentUserResidence.getResident();
        // All three conditions must hold; an error-free query without the watch-folder permission
        // still leaves canSaveSearch false.
        canSaveSearch = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.CREATE_WATCH_FOLDER, user) && getTemplateParameters().get("filterData") != null && Sequence.fromIterable(((FilterData) getTemplateParameters().get("filterData")).getParseErrors()).isEmpty();
        isGuest = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
        hasResults = ((FilterData) getTemplateParameters().get("filterData")).hasResults();
      }
    };
    // Release-notes click: does nothing unless the last render saw results, otherwise redirects to
    // the ReleaseNotes template.
    addEventHandler(new TemplateEventHandler(getWidget("showReleaseNotes").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (hasResults) {
          Entity current = CurrentUserResidence.getResident();
          Entity sr = SearchRequestImpl.getSearchRequest(current);
          Entity selected = AssociationSemantics.getToOne(sr, "detailLevel");
          EntityOperations.equals(selected, DetailLevelImpl.DESCRIPTION.get());
          // Hidden special folders pass null as folderId and all other folders pass their fully
          // qualified id; q carries the raw, untrimmed input query.
          Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("ReleaseNotes", "folderId", new QueryParameter[]{new QueryParameter("folderId", (SpecialFolders.isHidden(((FilterData) getTemplateParameters().get("filterData")).getFolder()) ? null : SpecialFolders.getFqFolderId(((FilterData) getTemplateParameters().get("filterData")).getFolder())), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
        }
      }
    }));
    // The "cvs" click does nothing for guests or when there are no results, matching the
    // reports-disabled class the render gives this entry; otherwise it redirects to the Export
    // action's exportCsvQuery URL.
    addEventHandler(new TemplateEventHandler(getWidget("cvs").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!isGuest) {
          if (hasResults) {
            Entity f = ((FilterData) getTemplateParameters().get("filterData")).getFolder();
            String query = ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery();
            // Unlike the release-notes link, the fully qualified folder id is passed here even for
            // hidden special folders.
            Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(StatusLine_HtmlTemplateComponent.this, UrlUtil.getActionUrl("Export", "exportCsvQuery", true, true, new QueryParameter[]{new QueryParameter("folderId", SpecialFolders.getFqFolderId(f), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("query", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
          }
        }
      }
    }));
    // Save-search click, active only while canSaveSearch is true; the search text is read from the
    // parent component's "searchField" widget, so this component must be nested in a parent that
    // has one.
    addEventHandler(new TemplateEventHandler(getWidget("saveSearchLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (canSaveSearch) {
          // A null or zero-length value shows the localized "can't save empty search" error; a
          // whitespace-only value is not empty here, so the editFolderDialog supplier is invoked
          // and its dialog's saveSearch receives the folder and that value.
          if (isEmpty((String) ControllerOperations.getLabeledInputValue(getParentTemplateComponent().getWidget(ParameterUtil.getParameterString("searchField", new Object[0])).getWidgetId(), String.class))) {
            Widget.addCommandResponseSafe(StatusLine_HtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessageDefault(StatusLine_HtmlTemplateComponent.this, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Can_t_save_empty_search", new Object[0])));
          } else {
            ((EditWatchFolderDialog_HtmlTemplateComponent) ((_FunctionTypes._return_P0_E0<? extends EditWatchFolderDialog_HtmlTemplateComponent>) getTemplateParameters().get("editFolderDialog")).invoke()).saveSearch(((FilterData) getTemplateParameters().get("filterData")).getFolder(), (String) ControllerOperations.getLabeledInputValue(getParentTemplateComponent().getWidget(ParameterUtil.getParameterString("searchField", new Object[0])).getWidgetId(), String.class));
          }
        }
      }
    }));
  }

  @Override
  protected void onEnter() {
    // Stored for the component; getMenuItemUrl reads the root URI again itself.
    baseUrl = UrlUtil.getRootURI();
    // Final so the visitor below can add parameters to it; everything ends up in queryString.
    final UrlUtil.Url url = new UrlUtil.Url();
    // Project parameters are added only when the filter has a folder; a filter without one yields
    // at most the q parameter.
    if (!(EntityOperations.equals(((FilterData) getTemplateParameters().get("filterData")).getFolder(), null))) {
      Iterable<Entity> queryProjects = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(((FilterData) getTemplateParameters().get("filterData")).getFolder(), "IssueFolder")).getQueryProjects(((FilterData) getTemplateParameters().get("filterData")).getFolder());
      Sequence.fromIterable(queryProjects).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Each project adds one projectId and one projectName, in project order, so two projects
          // give two of each; a missing short name falls back to null and a missing name to
          // IssueFolderImpl.getNullName().
          url.addQueryParameter("projectId", PrimitiveAssociationSemantics.get(it, "shortName", String.class, null));
          url.addQueryParameter("projectName", PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
        }
      });
    }
    // trimOrNull keeps an empty result, so a query of only spaces becomes "" and is still added as
    // q; only a null query omits it.
    String q = trimOrNull(((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery());
    if (q != null) {
      url.addQueryParameter("q", q);
    }
    // Example: one project with short name "A" and name "Alpha" and the query " x " give
    // projectId=A, projectName=Alpha and q=x, in that order, with the encoding left to
    // UrlUtil.Url.
    queryString = url.toString();
  }

  @Override
  protected void renderTemplate(Map<String, Object> templateParametersMap, final TBuilderContext builderContext) {
    // The same id is registered as the refresh element before the hidden check, so it is set even
    // when nothing else is emitted.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, rendering stops here and the div and its contents are not
    // written.
    if (tryRenderHidden(templateParametersMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The names used for each element's cn ref path and id match the widget names looked up in
    // initEventHandlers, such as cvs, showReleaseNotes and saveSearchLink.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("statusLine"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("statusLine")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Dropdown trigger; the data-toggle-onclick and data-open-left attributes are only written
    // here and left to client-side script.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reports"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reports")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-menu-button reports-dropdown\"");
    builderContext.append(" data-toggle-onclick=\"true\" data-open-left=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Reports", builderContext, new Object[0]);
    builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down ring-font-icon_caret-down_indented yt-icon_caret-down\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul class=\"jt-menu\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // One create link per report setting; p0 carries the report type as a string, and the type is
    // part of the id so each link gets a distinct id.
    for (YoutrackReportRenderingSettings item : ((ReportsSettings) ServiceLocator.getBean("youtrackReportSettingsList")).getAllSettingsList()) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewReportButton"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(item.getType())));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewReportButton"), item.getType()})));
      builderContext.append("\"");
      builderContext.append(" class=\"");
      // Example: with canSaveSearch false the class is "reports-disabled reports-menu-create",
      // with true it is " reports-menu-create"; the href is written either way.
      if (!(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canSaveSearch)) {
        builderContext.append("reports-disabled");
      }
      builderContext.append(" reports-menu-create\"");
      builderContext.append(" href=\"");
      // The URL from getMenuItemUrl is HTML-escaped because its parameters are joined with "&".
      builderContext.append(HtmlStringUtil.html(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getMenuItemUrl(item)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getReportMenuItemText(item));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
    // CSV entry; it has no real href, and its action comes from the "cvs" click handler.
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cvs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cvs")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // Disabled when the user is a guest or there are no results, the same two conditions the click
    // handler checks.
    if (((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isGuest || !(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults)) {
      builderContext.append("reports-disabled");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Issues_in_CSV", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("showReleaseNotes"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("showReleaseNotes")})));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // Disabled only when there are no results; guests can still use the release-notes entry.
    if (!(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hasResults)) {
      builderContext.append("reports-disabled");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Issues_in_HTML", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issuesFound"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issuesFound")})));
    builderContext.append("\"");
    builderContext.append(" class=\"issuesFound\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The count text comes from getIssuesCountString with the "pagerInfo" parameter, which must be
    // present.
    builderContext.append(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssuesCountString(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"))));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Shown only with at least one sort property and a total size above 1; totals of 0 or 1 skip
    // the sort text.
    if (Sequence.fromIterable(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).sort).isNotEmpty() && (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > 1)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        // This closure is the {0} argument of the localized message, so the link appears wherever
        // the translation puts the placeholder.
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortByLink"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortByLink")})));
          builderContext.append("\"");
          builderContext.append(" class=\"action\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          builderContext.append((((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getSortByString()));
          builderContext.append("</a>");
        }
      }});
    }
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveSearchLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveSearchLink")})));
    builderContext.append("\"");
    builderContext.append(" title=\"");
    // The title is the localized save-search text only when saving is allowed, otherwise empty;
    // the link itself is rendered either way.
    builderContext.append(HtmlStringUtil.html(((StatusLine_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canSaveSearch ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchBar.Save_this_search_1", new Object[]{builderContext}) : ""));
    builderContext.append("\"");
    builderContext.append(" class=\"search-panel__save-search yt-link-action\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Save_search", builderContext, new Object[0]);
    // The closing anchor is followed by a literal period.
    builderContext.append("</a>.");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Chooses one of four messages by two tests: whether the user's search request is in hierarchy
   * mode ("related"/"relevant" wording) and whether the pager total is exact. An exact total is
   * passed as a plain number. An inexact one is passed along with a closure that renders it as an
   * action link, so a total of 50 shows as a clickable "50+".
   */
  public String getIssuesCountString(final PagerInfo pagerInfo) {
    // Hierarchy mode is read from the current user's searchRequest association, not from the
    // pager.
    if (!(IssueRequestDataHolder.get().isHierarchyMode(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "searchRequest")))) {
      if (pagerInfo.isExactTotalSize()) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{0}_issues", builderContext, new Object[]{pagerInfo.getTotalSize()});
          }
        }, false);
      }
      // Inexact total: the second message argument writes the "N+" link, with N HTML-escaped.
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{count}{plus}_issues", builderContext, new Object[]{pagerInfo.getTotalSize(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a class=\"action\" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(Integer.valueOf(pagerInfo.getTotalSize())));
              builderContext.append("+</a>");
            }
          }});
        }
      }, false);
    } else {
      // Hierarchy mode: same exact/inexact split as above with different message keys.
      if (pagerInfo.isExactTotalSize()) {
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{0}_related_issues", builderContext, new Object[]{pagerInfo.getTotalSize()});
          }
        }, false);
      }
      // Inexact total in hierarchy mode; the "N+" link is built the same way as in the flat case.
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("StatusLine.Found_{count}{plus}_relevant_issues", builderContext, new Object[]{pagerInfo.getTotalSize(), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<a class=\"action\" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(Integer.valueOf(pagerInfo.getTotalSize())));
              builderContext.append("+</a>");
            }
          }});
        }
      }, false);
    }
  }

  /**
   * Builds plain text: the localized prefix, then each sort property with the localized separator
   * between entries. Example: two field sorts give prefix + name1 + direction1 + separator + name2
   * + direction2.
   */
  private String getSortByString() {
    StringBuilder stringBuilder = new StringBuilder(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.The_results_are_sorted_by", new Object[0]));
    // With this flag the separator is only written between entries, never before the first.
    boolean first = true;
    for (SortProperty it : Sequence.fromIterable(sort)) {
      if (first) {
        first = false;
      } else {
        stringBuilder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.", new Object[0]));
      }
      // Field sorts contribute their field's sort name directly followed by the direction string;
      // any other sort property contributes the localized "custom order" text.
      if (it instanceof FieldSort) {
        FieldSort fieldSort = (FieldSort) it;
        stringBuilder.append((fieldSort).getField().getSortName());
        stringBuilder.append((fieldSort).getSortDirectionString());
      } else {
        stringBuilder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.custom_order", new Object[0]));
      }
    }
    return stringBuilder.toString();
  }

  private String getReportMenuItemText(YoutrackReportRenderingSettings settings) {
    // The report type's display name is the only argument of the localized message.
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatusLine.Create_{report_type}", new Object[]{settings.getTypeDisplayName()});
  }

  /**
   * Example: queryString "q=x" and a matrix report of type T give root +
   * "reports/T/create?q=x&presentation=MATRIX"; an empty queryString gives "?presentation=MATRIX";
   * a non-matrix report with an empty queryString gets no query part.
   */
  private String getMenuItemUrl(YoutrackReportRenderingSettings settings) {
    String query = (isNullOrEmpty(queryString) ? "" : "?" + queryString);
    if (settings instanceof MatrixReportRenderingSettings) {
      // Matrix reports append presentation=MATRIX, joined with "&" when a query already exists and
      // with "?" otherwise.
      query = (!(query == null) && query.length() != 0 ? query + "&" : "?") + "presentation=MATRIX";
    }
    return UrlUtil.getRootURI() + "reports/" + settings.getType() + "/create" + query;
  }

  /**
   * True for null or zero length; a whitespace-only string counts as non-empty.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Null stays null; any other string is trimmed and may become "".
   */
  public static String trimOrNull(String str) {
    return str == null ? null : str.trim();
  }

  /**
   * Same test as isEmpty: null or zero length, with whitespace treated as content.
   */
  public static boolean isNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
