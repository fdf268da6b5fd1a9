/*
 * Renders the pager toolbar for a users list as indented HTML. It shows the number of users found,
 * shows the page size only when results exceed one page, and then draws first, previous, numbered,
 * next and last links, adding ellipses where page buttons are hidden. Every count, flag and row
 * offset comes from the PagerInfo held in the "pagerInfo" template parameter, with "perPage"
 * giving the page size. Every link target comes from getPageUrl, which opens its own transaction
 * only when the thread has no matching session. getPageUrl is also reachable as the
 * "methodCall_getPageUrl" event. Finally, a JavaScript block passes the four navigation links to a
 * client-side Pager object.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A template component whose state lives in its template parameters: "pagerInfo", "perPage",
 * "query", "group", "role", "permission", "project" and "online" are read during rendering and URL
 * building.
 */
public class UsersPager_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Creates a child component with no action controller of its own, placed under the given parent
   * and using the caller's template name and parameters.
   */
  public UsersPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the previous constructor, but without parameters; getTemplateComponent uses this one
   * and sets the parameters afterwards.
   */
  public UsersPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Creates a top-level component that has no parent and is driven by the given action controller.
   */
  public UsersPager_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UsersPager_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a standalone component with the fixed template name "UsersPager".
   */
  public UsersPager_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersPager", templateParameters);
  }

  /**
   * Creates a parameterless standalone component named "UsersPager"; getTemplateComponent uses
   * this one when there is no current parent.
   */
  public UsersPager_HtmlTemplateComponent() {
    super(null, null, "UsersPager");
  }

  @Override
  protected void initEventHandlers() {
    // Registers an event under this component's event path so that a client call named
    // "methodCall_getPageUrl" reaches getPageUrl.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_getPageUrl")) {
      @Override
      public void handle() {
        // The two event parameters are fetched as Boolean and Integer and then unboxed into
        // boolean and int; if either comes back null, unboxing throws a NullPointerException
        // before getPageUrl runs.
        getPageUrl(ControllerOperations.getEventParameter("__param__enabled", Boolean.class), ControllerOperations.getEventParameter("__param__targetPage", Integer.class));
      }
    });
  }

  @Override
  protected void createExecutor() {
    // getPageUrl reads this executor to decide whether it must open and close its own transaction;
    // an inheriting executor lets an already-bound session be reused.
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  @Override
  protected void onEnter() {
    // Defaults "online" to false only when it is absent or null, so the Boolean cast in getPageUrl
    // gets a real value; an explicit true or false is left as it is.
    if (getTemplateParameters().get("online") == null) {
      getTemplateParameters().put("online", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The toolbar element id comes from the labeled input name "bottomToolbar". It is registered
    // as the refresh element so this whole toolbar can be re-rendered by id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar")});
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing more is written and the method returns before any
    // pager parameter is read.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Opens the outer toolbar div. Its cn attribute carries the component reference path and its
    // id passes through checkId; every increaseIndent below is paired with a decreaseIndent before
    // the matching closing tag.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("bottomToolbar"));
    builderContext.append("\"");
    jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("bottomToolbar"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-toolbar jt-player\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-toolbar-d-right\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" style=\"padding: 0 5px\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("Found: ");
            // Writes the total size as escaped text; the raw parameter value is cast to PagerInfo,
            // so a missing "pagerInfo" fails here with a NullPointerException.
            builderContext.append(HtmlStringUtil.html(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize()));
            builderContext.append(" users ");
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
        // Shows the page-size box only when results overflow one page. For example, totalSize 45
        // with perPage 20 shows "Users per page: 20", while 20 with 20 shows nothing. "perPage" is
        // unboxed, so it must be present.
        if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize() > ((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("perPage"))) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {
              builderContext.appendIndent();
              builderContext.append("Users per page: ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html((Integer)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("perPage")));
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
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Second block: the navigation links, written in order as first, previous, optional leading
      // ellipsis, numbered pages, optional trailing ellipsis, next and last.
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("firstPageLink"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          // The tooltip is the presentation of the "FirstPage" key stroke, looked up from the
          // "keyContainer" bean, so it shows the shortcut rather than a fixed label.
          builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-player-item ");
          // With no previous page, the link gets the "jt-player-disabled" class, and the same
          // hasPrevPage flag makes getPageUrl return "javascript:void(0)" instead of a real URL.
          if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
            builderContext.append("jt-player-disabled");
          }
          builderContext.append(" jt-player-first\"");
          builderContext.append(" href=\"");
          // The first page always starts at row 0, whatever the current position is.
          builderContext.append(HtmlStringUtil.html((((UsersPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), (Integer)0))));
          builderContext.append("\">&nbsp;</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPageLink"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-player-item ");
          // Previous uses the same hasPrevPage test as First, so both links are enabled or
          // disabled together.
          if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
            builderContext.append("jt-player-disabled");
          }
          builderContext.append(" jt-player-prev\"");
          builderContext.append(" href=\"");
          // The target start row is PagerInfo's first row of the previous page, boxed and then
          // unboxed back into getPageUrl's int parameter.
          builderContext.append(HtmlStringUtil.html((((UsersPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), (Integer)((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow()))));
          builderContext.append("\">&nbsp;</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        // Adds a non-link "..." cell when page buttons before the visible range are not shown.
        if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">...</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Writes one link per index that PagerInfo returns. If the list is empty, no numbered
        // buttons appear, and only the fixed links and any ellipsis cells remain.
        for(int index : ((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-toolbar-item-d\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageLink"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            // The index goes into the p0 attribute as text through the "typeConvertManager" bean;
            // the same index is passed to checkId so that each button gets its own id.
            builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.runtime.converter.TypeConvertManager)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).toString((Integer)index)));
            builderContext.append("\"");
            jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), (Integer)index)));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-player-item ");
            // The current page button gets the "jt-player-current" class.
            if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index)) {
              builderContext.append("jt-player-current");
            }
            builderContext.append("\"");
            builderContext.append(" href=\"");
            // The enabled flag is inverted for page buttons: the current page's own link becomes
            // "javascript:void(0)", and every other button links to that page's first row.
            builderContext.append(HtmlStringUtil.html((((UsersPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index)), (Integer)((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(index)))));
            builderContext.append("\">");
            // The visible label is PagerInfo's page value for this index, kept separate from the
            // row offset used in the href.
            builderContext.append(HtmlStringUtil.html(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(index)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        // Adds a "..." cell when page buttons after the visible range are not shown, mirroring the
        // leading case.
        if (((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(">...</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPageLink"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-player-item ");
          // Next and Last both depend on hasNextPage, so on the final page both are disabled and
          // both link to "javascript:void(0)".
          if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
            builderContext.append("jt-player-disabled");
          }
          builderContext.append(" jt-player-next\"");
          builderContext.append(" href=\"");
          // The target start row is the first row of the following page, as PagerInfo reports it.
          builderContext.append(HtmlStringUtil.html((((UsersPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), (Integer)((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow()))));
          builderContext.append("\">&nbsp;</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-toolbar-item-d\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("lastPageLink"));
          builderContext.append("\"");
          jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html(((jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer)jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
          builderContext.append("\"");
          builderContext.append(" class=\"jt-player-item ");
          if (!(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage())) {
            builderContext.append("jt-player-disabled");
          }
          builderContext.append(" jt-player-last\"");
          builderContext.append(" href=\"");
          // The target start row is PagerInfo's first row of the last page.
          builderContext.append(HtmlStringUtil.html((((UsersPager_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getPageUrl(((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), (Integer)((PagerInfo)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getLastPageFirstRow()))));
          builderContext.append("\">&nbsp;</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendNewLine();
          // Script text is written into the "__JAVASCRIPT_CONTENT__" block rather than inline in
          // the markup; the matching endContentBlock must follow, or later output would land in
          // the script block.
          builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
          builderContext.appendIndent();
          // Builds a client-side Pager from the four navigation links, each found by widget id
          // through cr.findGlobal. The ids are escaped with stringLiteral because they are placed
          // inside quoted JavaScript strings. The block comes after all four links have been
          // written.
          builderContext.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
          builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("firstPageLink").getWidgetId()));
          builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
          builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("prevPageLink").getWidgetId()));
          builderContext.append("\", []), nextPageHref: cr.findGlobal(\"");
          builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("nextPageLink").getWidgetId()));
          builderContext.append("\", []), lastPageHref: cr.findGlobal(\"");
          builderContext.append(jetbrains.mps.gtext.runtime.BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("lastPageLink").getWidgetId()));
          builderContext.append("\", [])});");
          builderContext.appendNewLine();
          builderContext.endContentBlock();
        }
        // Unwinds the indentation of the navigation cell, the navigation block and the outer
        // toolbar in turn, closing the three divs opened above.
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
  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * Returns the href for a pager link. If enabled is false, it returns the inert
   * "javascript:void(0)". If enabled is true, it returns the "Users" template URI with start set
   * to targetPage and the current filters carried over from the template parameters.
   */
  public String getPageUrl(boolean enabled, int targetPage) {
    // Opens a transaction only when the thread has no session, or has a different session from the
    // executor's. In that case isCurrentThreadBound marks this call as the owner that must start
    // the transaction and later hand the session back to epilog.
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession session = transactionExecutor.getThreadSession();
    boolean isCurrentThreadBound;
    if(session == null || session != transactionExecutor.getSession()) {
      isCurrentThreadBound = true;
      session = transactionExecutor.prolog();
    } else {
      isCurrentThreadBound = false;
    }
    try {
      // Only the owning call starts the transaction; when a session is already bound, the URL is
      // built inside the caller's transaction.
      if(isCurrentThreadBound) {
        transactionExecutor.start();
      }
      String url;

      if (enabled) {
          // Each filter is wrapped in a QueryParameter converted by "typeConvertManager". "query"
          // is cast to String; "group", "role", "permission" and "project" are cast to Entity;
          // "online" is cast to Boolean. A parameter of any other type throws ClassCastException,
          // which the catch below handles. Only "start" comes from the argument.
          url = UrlUtil.getHtmlTemplateUri("Users", "groupName",
              new QueryParameter("query", (String) getTemplateParameters().get("query"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")),
              new QueryParameter("start", targetPage, (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")),
              new QueryParameter("group", (Entity) getTemplateParameters().get("group"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")),
              new QueryParameter("role", (Entity) getTemplateParameters().get("role"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")),
              new QueryParameter("permission", (Entity) getTemplateParameters().get("permission"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")),
              new QueryParameter("project", (Entity) getTemplateParameters().get("project"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")),
              new QueryParameter("online", (Boolean) getTemplateParameters().get("online"), (TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")));
      } else {
        // Disabled links, such as Previous on the first page or the current page button, get a
        // href that performs no navigation.
        url = "javascript:void(0)";
      }
      return url;
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the exception, and a
      // DoNothingException is thrown in place of the original one.
      if (isCurrentThreadBound) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      }
      // Without an owned transaction, runtime exceptions propagate unchanged, and checked
      // throwables are wrapped in RuntimeException so the method needs no throws clause.
      if(ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if(isCurrentThreadBound) {
        // Runs for both success and failure, so a session opened by prolog is always passed to
        // epilog. A borrowed session is never closed here.
        transactionExecutor.epilog(session);
      }
    }
  }

  /**
   * Returns the component used for this template during a render. Inside a parent, it first tries
   * the previous child with the same template name, so that component is reused across renders. A
   * new child is created only when none exists.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;

    if(parentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if(templateComponent == null) {
        templateComponent = new UsersPager_HtmlTemplateComponent(parentTemplateComponent, templateName);
      }
    } else {
      // Without a current parent, a new standalone component is created under the fixed name
      // "UsersPager"; the templateName argument is not used on this path.
      templateComponent = new UsersPager_HtmlTemplateComponent();
    }

    // The given parameters are applied to reused and new components alike, so a reused component
    // renders with this call's "pagerInfo", "perPage" and filters.
    templateComponent.setTemplateParameters(templateParameters);

    return templateComponent;
  }

}
