/*
 * Renders the full-screen issue status line: next and previous arrow links, a "showing issue X of
 * Y" counter, and a hidden ticker while the counts are still unknown. onEnter trims the query. If
 * there is neither a query nor a folder, it sets pageData to NO_PAGER. Otherwise it sets
 * CALCULATING and starts a PageDataCalculator, whose callback stores the finished PageData and
 * queues a refresh of this component. The ticker's tick events call into the calculator, and
 * onDestroy stops it. The gotoPage and backToIssueListServer events ask the calculator for data at
 * once if it has not reported yet.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class FullScreenStatusLine_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Created only in onEnter when a query or folder is present; it stays null in the NO_PAGER case,
   * which is why onDestroy checks for null and the tick handler asserts it.
   */
  private PageDataCalculator pageDataCalculator;
  /**
   * Holds either the sentinel PageData.NO_PAGER, the placeholder PageData.CALCULATING, or the
   * result delivered by the calculator; onEnter assigns it on both of its paths, and rendering and
   * every event handler read it.
   */
  private PageData pageData;

  /**
   * The constructors only forward to TemplateComponent; the ones taking no template name use
   * "FullScreenStatusLine", and those without a controller or parent pass null for it.
   */
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FullScreenStatusLine", templateParameters);
  }
  public FullScreenStatusLine_HtmlTemplateComponent() {
    super(null, null, "FullScreenStatusLine");
  }
  /**
   * Binds client events to this component: the ticker widget's tick event, and the methodCall
   * events for gotoPage and backToIssueListServer.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("waitPageDataTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The ticker span is rendered only while pageData is CALCULATING, a state reached only
        // after the calculator has been created, so a tick with no calculator means the state is
        // inconsistent.
        assert pageDataCalculator != null : "This event shouldn't be sent when there is no pager calculation";
        pageDataCalculator.tick();
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_gotoPage")) {
      public void handle() {
        // The "__param__nextPage" value is read as a Boolean and unboxed into gotoPage's primitive
        // parameter, so it has to be present; true selects the next issue, false the previous one.
        gotoPage(ControllerOperations.getEventParameter("__param__nextPage", Boolean.class));
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_backToIssueListServer")) {
      public void handle() {
        backToIssueListServer();
      }
    });
  }
  protected void onEnter() {
    // Normalises the query in place: surrounding whitespace is trimmed and null becomes "", so "
    // bug " is stored as "bug". The check below, gotoPage and getBackToIssueListUrl all read this
    // stored value.
    getTemplateParameters().put("query", org.apache.commons.lang.StringUtils.defaultString(trimOrNull((String)getTemplateParameters().get("query"))));
    // NO_PAGER is chosen only when both the trimmed query is empty and no folder is given; for
    // example query "   " with a null folder gives NO_PAGER, while an empty query with a folder
    // still starts a calculation.
    if (!(isNotEmpty((String)getTemplateParameters().get("query"))) && EntityOperations.equals(((Entity)getTemplateParameters().get("folder")), null)) {
      pageData = PageData.NO_PAGER;
    } else  {
      // The placeholder is set before start so that any render or event arriving before the
      // callback sees CALCULATING rather than a stale value.
      pageData = PageData.CALCULATING;
      pageDataCalculator = new PageDataCalculator();
      pageDataCalculator.start(new _FunctionTypes._void_P1_E0<PageData>() {
        // The callback's parameter shadows the field, hence the qualified this; it replaces the
        // placeholder and queues a refresh, so the counter and arrows are rendered again with real
        // data and the ticker is no longer emitted.
        public void invoke(PageData pageData) {
          FullScreenStatusLine_HtmlTemplateComponent.this.pageData = pageData;
          Widget.addCommandResponseSafe(FullScreenStatusLine_HtmlTemplateComponent.this, HtmlTemplate.refresh(FullScreenStatusLine_HtmlTemplateComponent.this));
        }
      }, ((Entity)getTemplateParameters().get("issue")), (String)getTemplateParameters().get("query"), ((Entity)getTemplateParameters().get("folder")), ((Integer)getTemplateParameters().get("expectedIndex")));
    }
  }
  /**
   * Stops a running calculation before the superclass teardown; the finally block makes
   * super.onDestroy run even if stop throws.
   */
  protected void onDestroy() {
    try {
      if (pageDataCalculator != null) {
        pageDataCalculator.stop();
      }
    } finally {
      super.onDestroy();
    }
  }
  /**
   * The element id comes from the "fullScreenStatusLine" parameter and is registered as the
   * refresh element, which is the element the calculator callback's refresh targets. When
   * tryRenderHidden returns true, nothing else is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("fullScreenStatusLine");
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("fullScreenStatusLine")));
    builderContext.append("\" class=\"statusLine ");
    // Adds the extra CSS class only when the current user's profile flag "propertiesOnTheLeft" is
    // true; the flag is read as a Boolean and unboxed by the if.
    if (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null)) {
      builderContext.append("statusLine_props-on-the-left");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With NO_PAGER only the empty div is written; otherwise the list with the next link, the
    // counter and the previous link follows, plus the pager script.
    if (pageData != PageData.NO_PAGER) {
      builderContext.appendIndent();
      builderContext.append("<ul class=\"issuesFound\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // While calculating, showNextUrl returns true, so the active link is rendered before the
      // sibling is known; gotoPage then resolves the data at once when it is clicked.
      if (((FullScreenStatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showNextUrl()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotoNextIssueLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotoNextIssueLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        // The tooltip is a localized message filled with the HTML-escaped description and
        // presentation of the "NextIssue" key stroke, and the whole result is escaped again for
        // the attribute.
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine.{next}_{next}", builderContext, HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextIssue").getDescription()), HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextIssue").getPresentation()))));
        builderContext.append("\"");
        builderContext.append(" class=\"sb-btn sb-border-right3\"");
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html("javascript:void(0)"));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"arrow-r-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else  {
        builderContext.appendIndent();
        // The disabled variant is plain markup with no cn or id, so no gotoNextIssueLink widget is
        // rendered in this case.
        builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-btn sb-border-right3 sb-btn-disabled\"><span class=\"arrow-r-ico\"></span></a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li class=\"issues-nav-info\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("FullScreenStatusLine.Showing_issue_{0}_of_{1}_found", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getIndexOfIssueString()));
          builderContext.append("</span>");
        }
      }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<span class=\"bold\">");
          builderContext.append(HtmlStringUtil.html(((FullScreenStatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getSizeString()));
          builderContext.append("</span>");
        }
      });
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Mirrors the next link: active while calculating or when a previous sibling with a
      // non-empty URL exists, otherwise a disabled arrow; the tooltip uses the "PrevIssue" key
      // stroke.
      if (((FullScreenStatusLine_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).showPrevUrl()) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("gotoPrevIssueLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("gotoPrevIssueLink"))));
        builderContext.append("\"");
        builderContext.append(" title=\"");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine.{prev}_{prev}", builderContext, HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevIssue").getDescription()), HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevIssue").getPresentation()))));
        builderContext.append("\"");
        builderContext.append(" class=\"sb-btn sb-border-left3\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"arrow-l-ico\"></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</a>");
        builderContext.appendNewLine();
      } else  {
        builderContext.appendIndent();
        builderContext.append("<a href=\"javascript:void(0)\" class=\"sb-btn sb-border-left3 sb-btn-disabled\"><span class=\"arrow-l-ico\"></span></a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      // Emits a JavaScript block that creates a client-side charisma.smartui.Pager, wired to the
      // global widgets of the two links by their widget ids, each escaped as a JavaScript string
      // literal.
      builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
      builderContext.appendIndent();
      builderContext.append("var pager = new charisma.smartui.Pager({nextPageHref: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "gotoNextIssueLink"))));
      builderContext.append("\", []), prevPageHref: cr.findGlobal(\"");
      builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "gotoPrevIssueLink"))));
      builderContext.append("\", [])});");
      builderContext.appendNewLine();
      builderContext.endContentBlock();
      // The ticker is written only while the data is still CALCULATING; it carries an interval
      // attribute of 5000, converted to text by the typeConvertManager bean, and the hidden class
      // keeps it out of view.
      if (pageData == PageData.CALCULATING) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("waitPageDataTicker"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("waitPageDataTicker"))));
        builderContext.append("\"");
        builderContext.append(" interval=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(Integer.valueOf(5000))));
        builderContext.append("\"");
        builderContext.append(" class=\"hidden\"");
        builderContext.append("></span>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.appendNewLine();
        builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
        builderContext.appendIndent();
        builderContext.append("//Tick to check if results are already calculated");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "waitPageDataTicker"))));
        // The script calls the ticker's ontick handler once with argument 0 as soon as it runs.
        builderContext.append("\", []).ontick(0);");
        builderContext.appendNewLine();
        builderContext.endContentBlock();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * If the calculation has not reported, its data is taken at once so that a sibling can be
   * chosen. With a sibling, the navigation state is stored in QueryFetcher and the browser is
   * redirected to the sibling URL; without one, an info message is shown.
   */
  private void gotoPage(boolean nextPage) {
    if (pageData == PageData.CALCULATING) {
      pageData = pageDataCalculator.getPageDataImmediately();
    }
    final PageData.Sibling sibling = (nextPage ? pageData.getNext() : pageData.getPrev());
    if (sibling != null) {
      // Records the navigation under the fromIssueId parameter, together with the sibling's issue
      // id, the trimmed query, the folder and the sibling's index.
      QueryFetcher.put(((String)getTemplateParameters().get("fromIssueId")), sibling.getIssueId(), ((String)getTemplateParameters().get("query")), ((Entity)getTemplateParameters().get("folder")), sibling.getIndex());
      // The redirect script is built with ContentBuilder and sent as an eval response; the sibling
      // URL is escaped as a JavaScript string literal before it is placed inside the quotes.
      addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.Event.redirect(\"");
          builderContext.append(JsStringUtil.stringLiteral(sibling.getUrl()));
          builderContext.append("\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } else if (nextPage) {
      // Shows the localized "No next issue found" message, passing 3000 to showInfoMessage; the
      // branch below does the same for the previous direction.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine_TemplateController.No_next_issue_found"), 3000));
    } else {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("FullScreenStatusLine_TemplateController.No_previous_issue_found"), 3000));
    }
  }
  /**
   * While calculating, both arrows count as available; afterwards an arrow is active only if its
   * sibling is non-null and has a non-empty URL, so a null getPrev gives a null URL, false, and
   * the disabled arrow.
   */
  private boolean showPrevUrl() {
    return pageData == PageData.CALCULATING || isNotEmptyPrevUrl(prevSiblingUrlOrNull(pageData.getPrev()));
  }
  private boolean showNextUrl() {
    return pageData == PageData.CALCULATING || isNotEmptyNextUrl(nextSiblingUrlOrNull(pageData.getNext()));
  }
  /**
   * The stored index is shown plus one, so index 0 displays "1", and a null index displays "?".
   * This check looks at the index value, while getSizeString shows "?" only for the CALCULATING
   * state.
   */
  private String getIndexOfIssueString() {
    return pageData.getIndexOfIssue() == null ? "?" : String.valueOf(pageData.getIndexOfIssue() + 1);
  }
  private String getSizeString() {
    return pageData == PageData.CALCULATING ? "?" : String.valueOf(pageData.getSize());
  }
  /**
   * Resolves the data at once like gotoPage, so the back URL is built from a real result rather
   * than the placeholder, then redirects to it.
   */
  public void backToIssueListServer() {
    if (pageData == PageData.CALCULATING) {
      pageData = pageDataCalculator.getPageDataImmediately();
    }
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirect(this, getBackToIssueListUrl()));
  }
  /**
   * Builds the back URL from the folder, the trimmed query, the issue id and resultsPerPage; when
   * the issue entity has been removed, "" is passed in place of its id.
   */
  public String getBackToIssueListUrl() {
    return pageData.getBackUrl(((Entity)getTemplateParameters().get("folder")), ((String)getTemplateParameters().get("query")), (EntityOperations.isRemoved(((Entity)getTemplateParameters().get("issue"))) ? "" : ((IssueImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("issue")), "Issue")).getId(((Entity)getTemplateParameters().get("issue")))), ((Integer)getTemplateParameters().get("resultsPerPage")));
  }
  /**
   * Both sibling helpers have the same body: each maps a missing sibling to null so the emptiness
   * checks cover the missing-sibling case and the empty-URL case alike.
   */
  private static String prevSiblingUrlOrNull(final PageData.Sibling sibling) {
    if (null != sibling) {
      return sibling.getUrl();
    }
    return null;
  }
  private static String nextSiblingUrlOrNull(final PageData.Sibling sibling) {
    if (null != sibling) {
      return sibling.getUrl();
    }
    return null;
  }
  /**
   * Keeps null as null and trims anything else; onEnter wraps it in defaultString, so the stored
   * query is never null.
   */
  public static String trimOrNull(final String str) {
    return str == null ? null : str.trim();
  }
  /**
   * A whitespace-only string such as " " counts as non-empty here; onEnter trims before calling
   * it. The three emptiness checks share the same body.
   */
  public static boolean isNotEmpty(final String str) {
    return (str != null && str.length() > 0);
  }
  public static boolean isNotEmptyPrevUrl(final String str) {
    return (str != null && str.length() > 0);
  }
  public static boolean isNotEmptyNextUrl(final String str) {
    return (str != null && str.length() > 0);
  }
}
