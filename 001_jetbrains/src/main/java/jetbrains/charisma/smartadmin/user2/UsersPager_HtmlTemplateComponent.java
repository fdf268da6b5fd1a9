/*
 * Renders the bottom toolbar of a paged user list as HTML. The toolbar has a localized count of
 * users found and a users-per-page note, followed by a row of first, previous, numbered, next and
 * last page links. A script then hands the four navigation links to a client-side pager object.
 * Every figure and flag comes from the PagerInfo held under the "pagerInfo" template parameter, so
 * that parameter must be set before rendering. Each href comes from getPageUrl, which copies the
 * current filter parameters into a Users page URL with a new start row, or returns an inert
 * javascript URL when the link is disabled.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component whose constructors only forward to TemplateComponent. They differ in whether
 * a parent component, an action controller or both are supplied. The forms without a name use the
 * fixed name "UsersPager".
 */
public class UsersPager_HtmlTemplateComponent extends TemplateComponent {

  public UsersPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(null, parentTemplateComponent, name, params);
  }

  public UsersPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  /**
   * Attaches the component to an action controller and passes null as the parent component.
   */
  public UsersPager_HtmlTemplateComponent(TemplateActionController tac, String name, Map<String, Object> params) {
    super(tac, null, name, params);
  }

  public UsersPager_HtmlTemplateComponent(TemplateActionController tac, TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(tac, parentTemplateComponent, name, params);
  }

  /**
   * Root-level instance, with no controller and no parent, under the fixed template name
   * "UsersPager".
   */
  public UsersPager_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UsersPager", templateParameters);
  }

  public UsersPager_HtmlTemplateComponent() {
    super(null, null, "UsersPager");
  }

  /**
   * Fills in false for an "online" parameter that is missing or null. A value already set,
   * including true, is left untouched, so getPageUrl has a value to pass for the online filter.
   */
  protected void onEnter() {
    // online
    if (getTemplateParameters().get("online") == null) {
      getTemplateParameters().put("online", false);
    }
  }

  /**
   * Writes the whole toolbar into tb. Each increaseIndent has a matching decreaseIndent, and the
   * pairs must stay balanced when markup is added or removed. PagerInfo is fetched again from the
   * current component's template parameters at every use rather than kept in a local variable.
   */
  protected void renderTemplate(Map<String, Object> templateTemParameters, TBuilderContext tb) {
    // The id is derived from the labeled input name "bottomToolbar". It is registered as the
    // refresh element and written again on the outer div below, so both places name the same
    // element.
    final String id = ParameterUtil.getParameterString("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("bottomToolbar")});
    setRefreshElementId(id);
    // setRefreshElementId runs before this check, so the id is registered even when the hidden
    // rendering path ends the method here.
    if (tryRenderHidden(templateTemParameters, tb, id)) {
      return;
    }
    tb.appendIndent();
    tb.append("<div");
    tb.append(" cn=\"");
    tb.append(((TemplateComponent) tb.getCurrentTemplateComponent()).getRefPath("bottomToolbar"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    // Uses the same parameter name and labeled input name as the refresh id, so the outer div
    // carries that id.
    tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("bottomToolbar")})));
    tb.append("\"");
    tb.append(" class=\"jt-toolbar jt-player jt-player_list\"");
    tb.append(">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-toolbar-d-right\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div");
    tb.append(" class=\"");
    tb.append(InlineClassIdMap.getInstance().getId("UsersPager_r6f7zo_a0a0a0a0a0a0a0a"));
    tb.append("\"");
    tb.append(">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersPager.Found_{0}_users", tb, new Object[]{((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getTotalSize()});
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    // The per-page note appears only when the results span more than one page. With 37 users and a
    // page size of 20 it is shown. With 15 users, or exactly 20, it is not.
    if (((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getTotalSize() > ((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getPageSize()) {
      tb.appendIndent();
      tb.append("<div class=\"jt-toolbar-item-d borderNoneHover\">");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<div");
      tb.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersPager.Users_per_page_{0}", tb, new Object[]{((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getPageSize()});
      tb.append("</div>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();
    }
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div>");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<div class=\"jt-toolbar-item-d\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<a");
    tb.append(" cn=\"");
    tb.append(((TemplateComponent) tb.getCurrentTemplateComponent()).getRefPath("firstPageLink"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("firstPageLink")})));
    tb.append("\"");
    tb.append(" title=\"");
    // The tooltip is the HTML-escaped presentation of the key stroke registered as "FirstPage".
    tb.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()));
    tb.append("\"");
    tb.append(" class=\"jt-player-item sb-border-left3 ");
    // The first and previous links are both marked disabled whenever hasPrevPage is false.
    if (!(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
      tb.append("jt-player-disabled");
    }
    tb.append(" jt-player-nav-btn\"");
    tb.append(" href=\"");
    // The first-page link always targets start row 0. Without a previous page, getPageUrl returns
    // the inert javascript URL instead.
    tb.append(HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) tb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)));
    tb.append("\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    // Two prev icons mark the first-page link, while the previous link below carries a single one.
    tb.append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</a>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-toolbar-item-d\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<a");
    tb.append(" cn=\"");
    tb.append(((TemplateComponent) tb.getCurrentTemplateComponent()).getRefPath("prevPageLink"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("prevPageLink")})));
    tb.append("\"");
    tb.append(" title=\"");
    tb.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()));
    tb.append("\"");
    tb.append(" class=\"jt-player-item ");
    if (!(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasPrevPage())) {
      tb.append("jt-player-disabled");
    }
    tb.append(" jt-player-nav-btn\"");
    tb.append(" href=\"");
    // Targets getPrevPageFirstRow and is enabled on the same hasPrevPage test as the first-page
    // link.
    tb.append(HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) tb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())));
    tb.append("\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</a>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    // A placeholder message is placed before the numbered buttons when PagerInfo reports hidden
    // leading buttons.
    if (((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
      tb.appendIndent();
      tb.append("<div class=\"jt-toolbar-item-d jt-player-text\">");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<div");
      tb.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersPager.dots_1", tb, new Object[]{});
      tb.append("</div>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();
    }
    // One link per index from getPageButtonsIndexes. The index is written as the p0 attribute and
    // added to the id arguments, so each numbered link gets its own id.
    for (Integer page : ((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
      tb.appendIndent();
      tb.append("<div class=\"jt-toolbar-item-d\">");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<a");
      tb.append(" cn=\"");
      tb.append(((TemplateComponent) tb.getCurrentTemplateComponent()).getRefPath("pageLink"));
      tb.append("\"");
      tb.append(" p0=\"");
      tb.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(page)));
      tb.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(tb);
      tb.append(" id=\"");
      tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("pageLink"), page})));
      tb.append("\"");
      tb.append(" class=\"jt-player-item ");
      // sb-border-left3 is added only when hasPrevPage is false and page is 0. If a previous page
      // exists, or the index is anything but 0, the class is left out.
      if (!((((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasPrevPage()) || (page != 0))) {
        tb.append("sb-border-left3");
      }
      tb.append(" ");
      // The button for the current page gets jt-player-current.
      if (((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).isCurrentPageButton(page)) {
        tb.append("jt-player-current");
      }
      tb.append("\"");
      tb.append(" href=\"");
      // The current page's own button gets the inert URL. Every other button links to the start
      // row that getPageButtonFirstRow returns for its index.
      tb.append(HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) tb.getCurrentTemplateComponent()).getPageUrl(!(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).isCurrentPageButton(page)), ((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(page))));
      tb.append("\">");
      // The link text comes from getPageButtonPage(page), not from the raw index used in p0 and
      // the id.
      tb.append(HtmlStringUtil.html(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getPageButtonPage(page)));
      tb.append("</a>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();
    }
    // A matching placeholder follows the numbered buttons when PagerInfo reports hidden trailing
    // buttons.
    if (((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
      tb.appendIndent();
      tb.append("<div class=\"jt-toolbar-item-d jt-player-text\">");
      tb.appendNewLine();
      tb.increaseIndent();
      tb.appendIndent();
      tb.append("<div");
      tb.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UsersPager.dots_2", tb, new Object[]{});
      tb.append("</div>");
      tb.appendNewLine();
      tb.decreaseIndent();
      tb.appendIndent();
      tb.append("</div>");
      tb.appendNewLine();
    }
    tb.appendIndent();
    tb.append("<div class=\"jt-toolbar-item-d\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<a");
    tb.append(" cn=\"");
    tb.append(((TemplateComponent) tb.getCurrentTemplateComponent()).getRefPath("nextPageLink"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("nextPageLink")})));
    tb.append("\"");
    tb.append(" title=\"");
    tb.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()));
    tb.append("\"");
    tb.append(" class=\"jt-player-item ");
    // Without a next page, the next link gets both jt-player-disabled and sb-border-right3. With a
    // next page it gets neither.
    if (!(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasNextPage())) {
      tb.append("jt-player-disabled");
    }
    tb.append(" ");
    if (!(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasNextPage())) {
      tb.append("sb-border-right3");
    }
    tb.append(" jt-player-nav-btn\"");
    tb.append(" href=\"");
    // Targets getNextPageFirstRow and is enabled only while hasNextPage is true.
    tb.append(HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) tb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())));
    tb.append("\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<span class=\"jt-player-ico jt-player-ico_next\"></span>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</a>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<div class=\"jt-toolbar-item-d\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<a");
    tb.append(" cn=\"");
    tb.append(((TemplateComponent) tb.getCurrentTemplateComponent()).getRefPath("lastPageLink"));
    tb.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(tb);
    tb.append(" id=\"");
    tb.append(HtmlStringUtil.html(tb.checkId("id", new Object[]{((TemplateComponent) tb.getCurrentTemplateComponent()).getFullLabeledInputName("lastPageLink")})));
    tb.append("\"");
    tb.append(" title=\"");
    tb.append(HtmlStringUtil.html(((IKeyContainer)ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()));
    tb.append("\"");
    // The last-page link always carries sb-border-right3, and it is disabled on the same
    // hasNextPage test as the next link.
    tb.append(" class=\"jt-player-item sb-border-right3 ");
    if (!(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasNextPage())) {
      tb.append("jt-player-disabled");
    }
    tb.append(" jt-player-nav-btn\"");
    tb.append(" href=\"");
    // Targets getLastPageFirstRow. Two next icons follow, mirroring the first-page link.
    tb.append(HtmlStringUtil.html(((UsersPager_HtmlTemplateComponent) tb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) ((TemplateComponent) tb.getCurrentTemplateComponent()).getTemplateParameters().get("pagerInfo")).getLastPageFirstRow())));
    tb.append("\">");
    tb.appendNewLine();
    tb.increaseIndent();
    tb.appendIndent();
    tb.append("<span class=\"jt-player-ico jt-player-ico_next\"></span>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.append("<span class=\"jt-player-ico jt-player-ico_next\"></span>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</a>");
    tb.appendNewLine();
    tb.appendIndent();
    tb.appendNewLine();
    // The script goes into the "__JAVASCRIPT_CONTENT__" block rather than the markup stream. It
    // finds the four navigation links by their widget ids, quoted with JsStringUtil.stringLiteral,
    // and passes them to a charisma.smartui.Pager.
    tb.startContentBlock("__JAVASCRIPT_CONTENT__");
    tb.appendIndent();
    tb.append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(\"");
    tb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(((TemplateComponent) tb.getCurrentTemplateComponent()), "firstPageLink"))));
    tb.append("\", []), prevPageHref: cr.findGlobal(\"");
    tb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(((TemplateComponent) tb.getCurrentTemplateComponent()), "prevPageLink"))));
    tb.append("\", []), nextPageHref: cr.findGlobal(\"");
    tb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(((TemplateComponent) tb.getCurrentTemplateComponent()), "nextPageLink"))));
    tb.append("\", []), lastPageHref: cr.findGlobal(\"");
    tb.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(((TemplateComponent) tb.getCurrentTemplateComponent()), "lastPageLink"))));
    tb.append("\", [])});");
    tb.appendNewLine();
    // Closes the script block, so the closing tags that follow are written back to the markup.
    tb.endContentBlock();
    // Three closing tags follow: the last-page item div, the bare div holding the navigation row,
    // and the outer toolbar div.
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
    tb.decreaseIndent();
    tb.appendIndent();
    tb.append("</div>");
    tb.appendNewLine();
  }

  /**
   * Builds the href for one pager link. When enabled, it calls UrlUtil.getHtmlTemplateUri with
   * "Users", "groupName" and query parameters for query, start, group, role, permission, project,
   * online and reporter, each converted through the typeConvertManager bean. Only start comes from
   * the argument; the rest are read from this component's template parameters. For example,
   * getPageUrl(true, 40) gives a URL whose start is 40 with the filters unchanged. When disabled,
   * it returns "javascript:void(0)".
   */
  public String getPageUrl(boolean enabled, int targetPage) {
    if (enabled) {
      // The casts require group, role and project to be Entity, permission a Permission, online a
      // Boolean and reporter a ReporterFilter, or null. A value of any other type makes the cast
      // throw ClassCastException.
      return UrlUtil.getHtmlTemplateUri("Users", "groupName", new QueryParameter[]{ new QueryParameter("query", (String) getTemplateParameters().get("query"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("start", targetPage, (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("group", (Entity) getTemplateParameters().get("group"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("role", (Entity) getTemplateParameters().get("role"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("permission", (Permission) getTemplateParameters().get("permission"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("project", (Entity) getTemplateParameters().get("project"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("online", (Boolean) getTemplateParameters().get("online"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")),  new QueryParameter("reporter", (ReporterFilter) getTemplateParameters().get("reporter"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))});
    } else {
      return "javascript:void(0)";
    }


  }

}
