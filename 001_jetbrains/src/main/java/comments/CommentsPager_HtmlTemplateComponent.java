/*
 * Renders a comments pager toolbar as HTML. The toolbar has first and previous buttons, a run of
 * numbered page buttons with "..." markers when leading or trailing pages are hidden, next and
 * last buttons, and a localized total count. Every page decision is read from the "pagerInfo"
 * template parameter, a PagerInfo fetched from the current template component at each use.
 * getPageUrl turns a first-row offset into a CommentWidget URL carrying issueId and p, or into an
 * inert javascript link when a button is disabled. A script block creates a charisma.smartui.Pager
 * from the widget ids of the four navigation links. Dynamic text is HTML-escaped with html()
 * before it is written.
 */
package comments;

import static webr.framework.function.HtmlStringUtil.html;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class CommentsPager_HtmlTemplateComponent extends TemplateComponent {

  public CommentsPager_HtmlTemplateComponent(TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    super(null, parent, refName, templateParameters);
  }

  public CommentsPager_HtmlTemplateComponent(TemplateComponent parent, String refName) {
    super(null, parent, refName);
  }

  public CommentsPager_HtmlTemplateComponent(TemplateActionController controller, String refName, Map<String, Object> templateParameters) {
    super(controller, null, refName, templateParameters);
  }

  public CommentsPager_HtmlTemplateComponent(TemplateActionController controller, TemplateComponent parent, String refName, Map<String, Object> templateParameters) {
    super(controller, parent, refName, templateParameters);
  }

  /**
   * With no controller and no parent, the ref name falls back to "CommentsPager".
   */
  public CommentsPager_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommentsPager", templateParameters);
  }

  public CommentsPager_HtmlTemplateComponent() {
    super(null, null, "CommentsPager");
  }

protected void renderTemplate(final Map<String, Object> params, final TBuilderContext sb) {
    // Read through ParameterUtil from the "id" template parameter, with the full labeled input
    // name of "commentsPager" as the other argument; the outer div's id is built from the same
    // pair.
    final String mainELementId =
        ParameterUtil.getParameterString("id",
            sb.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager"));
    // Set before the hidden-render check, so the refresh target is recorded even when rendering
    // stops early.
    setRefreshElementId(mainELementId);
    // When tryRenderHidden returns true, nothing of the toolbar is written.
    if (tryRenderHidden(params, sb, mainELementId)) {
      return;
    }
    // Every element with a cn attribute follows the same pattern: ref path in cn, then
    // addTemplateParamAttributes, then an id passed through sb.checkId.
    sb
        .appendIndent()
        .append("<div")
        .append(" cn=\"") // this component name
        .append(sb.getCurrentTemplateComponent().getRefPath("commentsPager"))
        .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(sb);
    sb.append(" id=\"").append(html(sb.checkId("id", sb.getCurrentTemplateComponent().getFullLabeledInputName("commentsPager"))))
        .append("\"")
        .append(" class=\"jt-toolbar jt-player\"")
        .append(">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<div>")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<div class=\"jt-toolbar-item-d\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<a")
        .append(" cn=\"") // this component name
        .append(sb.getCurrentTemplateComponent().getRefPath("firstPageLink"))
        .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(sb);
    // The title is the presentation of the "FirstPage" key stroke. Without a previous page the
    // link gets jt-player-disabled, and getPageUrl(false, 0) yields "javascript:void(0)";
    // otherwise the link points at row 0.
    sb.append(" id=\"").append(html(sb.checkId("id", sb.getCurrentTemplateComponent().getFullLabeledInputName("firstPageLink"))))
        .append("\"")
        .append(" title=\"")
        .append(html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("FirstPage").getPresentation()))
        .append("\"")
        .append(" class=\"jt-player-item sb-border-left3 ")
        .append((!(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) ? "jt-player-disabled" : ""))
        .append(" jt-player-first_btn\"")
        .append(" href=\"")
        .append(html(((CommentsPager_HtmlTemplateComponent) sb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), 0)))
        .append("\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>")
        .appendNewLine()
        .appendIndent()
        .append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</a>")
        .appendNewLine()
        .appendIndent()
        .append("")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine()
        .appendIndent()
        .append("<div class=\"jt-toolbar-item-d\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<a")
        .append(" cn=\"") // this component name
        .append(sb.getCurrentTemplateComponent().getRefPath("prevPageLink"))
        .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(sb);
    // Uses the same enabled rule as the first-page link, but the target is getPrevPageFirstRow.
    sb.append(" id=\"").append(html(sb.checkId("id", sb.getCurrentTemplateComponent().getFullLabeledInputName("prevPageLink"))))
        .append("\"")
        .append(" title=\"")
        .append(html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("PrevPage").getPresentation()))
        .append("\"")
        .append(" class=\"jt-player-item ")
        .append((!(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) ? "jt-player-disabled" : ""))
        .append(" jt-player-prev_btn\"")
        .append(" href=\"")
        .append(html(((CommentsPager_HtmlTemplateComponent) sb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage(), ((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow())))
        .append("\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<span class=\"jt-player-ico jt-player-ico_prev\"></span>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</a>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine();
    // A "..." marker before the numbered buttons shows that pages exist below the first visible
    // button; the inner div carries no attributes.
    if (((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleLeadingPageButtons()) {
      sb
          .appendIndent()
          .append("<div class=\"jt-toolbar-item-d jt-player-text\">")
          .appendNewLine()
          .increaseIndent()
          .appendIndent()
          .append("<div");
      sb.append(">...</div>")
          .appendNewLine()
          .decreaseIndent()
          .appendIndent()
          .append("</div>")
          .appendNewLine();
    }
    // Writes one button per index from getPageButtonsIndexes, and PagerInfo maps each index to its
    // page label and first row.
    for (Integer index : ((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonsIndexes()) {
      sb
          .appendIndent()
          .append("<div class=\"jt-toolbar-item-d\">")
          .appendNewLine()
          .increaseIndent()
          .appendIndent()
          .append("<a")
          .append(" cn=\"") // this component name
          .append(sb.getCurrentTemplateComponent().getRefPath("pageLink"))
          .append("\"")
          .append(" p0=\"")
          .append(html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(index)))
          .append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(sb);
      // The index is passed to checkId so each numbered link gets its own id. The current page
      // gets jt-player-current and an inert href, because enabled is the negation of
      // isCurrentPageButton. For example, if index 2 is current, its href is "javascript:void(0)",
      // while the others link to getPageButtonFirstRow(index). The label text is
      // getPageButtonPage(index).
      sb.append(" id=\"").append(html(sb.checkId("id", sb.getCurrentTemplateComponent().getFullLabeledInputName("pageLink"), index))).append("\"")
          .append(" class=\"jt-player-item ")
          .append((((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index) ? "jt-player-current" : ""))
          .append("\"")
          .append(" href=\"")
          .append(html(((CommentsPager_HtmlTemplateComponent) sb.getCurrentTemplateComponent()).getPageUrl(!(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).isCurrentPageButton(index.intValue())), ((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonFirstRow(index.intValue()))))
          .append("\">")
          .append(html(Integer.valueOf(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPageButtonPage(index.intValue()))))
          .append("</a>")
          .appendNewLine()
          .appendIndent()
          .append("")
          .appendNewLine()
          .decreaseIndent()
          .appendIndent()
          .append("</div>")
          .appendNewLine();
    }
    // Mirrors the leading marker for pages hidden after the last visible button.
    if (((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasInvisibleTrailingPageButtons()) {
      sb
          .appendIndent()
          .append("<div class=\"jt-toolbar-item-d jt-player-text\">")
          .appendNewLine()
          .increaseIndent()
          .appendIndent()
          .append("<div");
      sb.append(">...</div>")
          .appendNewLine()
          .decreaseIndent()
          .appendIndent()
          .append("</div>")
          .appendNewLine();
    }
    sb
        .appendIndent()
        .append("<div class=\"jt-toolbar-item-d\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<a")
        .append(" cn=\"") // this component name
        .append(sb.getCurrentTemplateComponent().getRefPath("nextPageLink"))
        .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(sb);
    // The next link is enabled only when hasNextPage is true, and it targets getNextPageFirstRow.
    sb.append(" id=\"").append(html(sb.checkId("id", sb.getCurrentTemplateComponent().getFullLabeledInputName("nextPageLink"))))
        .append("\"")
        .append(" title=\"")
        .append(html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("NextPage").getPresentation()))
        .append("\"")
        .append(" class=\"jt-player-item ")
        .append((!(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) ? "jt-player-disabled" : ""))
        .append(" jt-player-next_btn\"")
        .append(" href=\"")
        .append(html(((CommentsPager_HtmlTemplateComponent) sb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getNextPageFirstRow())))
        .append("\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<span class=\"jt-player-ico jt-player-ico_next\"></span>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</a>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine()
        .appendIndent()
        .append("<div class=\"jt-toolbar-item-d\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<a")
        .append(" cn=\"") // this component name
        .append(sb.getCurrentTemplateComponent().getRefPath("lastPageLink"))
        .append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(sb);
    // The last link is also gated by hasNextPage, so on the final page both the next and last
    // links are disabled; the target is getLastPageFirstRow.
    sb.append(" id=\"").append(html(sb.checkId("id", sb.getCurrentTemplateComponent().getFullLabeledInputName("lastPageLink"))))
        .append("\"")
        .append(" title=\"")
        .append(html(((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("LastPage").getPresentation()))
        .append("\"")
        .append(" class=\"jt-player-item sb-border-right3 ")
        .append((!(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) ? "jt-player-disabled" : ""))
        .append(" jt-player-last_btn\"")
        .append(" href=\"")
        .append(html(((CommentsPager_HtmlTemplateComponent) sb.getCurrentTemplateComponent()).getPageUrl(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage(), ((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getLastPageFirstRow())))
        .append("\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent()
        .append("<span class=\"jt-player-ico jt-player-ico_next\"></span>")
        .appendNewLine()
        .appendIndent()
        .append("<span class=\"jt-player-ico jt-player-ico_next\"></span>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</a>")
        .appendNewLine()
        .appendIndent()
        .appendNewLine();
    // The pager script is written inside the "__JAVASCRIPT_CONTENT__" content block, opened here
    // and closed by endContentBlock.
    sb.startContentBlock("__JAVASCRIPT_CONTENT__");
    // Each navigation link's widget id is looked up by its ref name, escaped with
    // JsStringUtil.stringLiteral and wrapped in double quotes for cr.findGlobal. The numbered page
    // links are not passed to the Pager.
    sb
        .appendIndent()
        .append("var p = new charisma.smartui.Pager({firstPageHref: cr.findGlobal(")
        .append("\"")
        .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(sb.getCurrentTemplateComponent(), "firstPageLink"))))
        .append("\"")
        .append(", []), prevPageHref: cr.findGlobal(")
        .append("\"")
        .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(sb.getCurrentTemplateComponent(), "prevPageLink"))))
        .append("\"")
        .append(", []), nextPageHref: cr.findGlobal(")
        .append("\"")
        .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(sb.getCurrentTemplateComponent(), "nextPageLink"))))
        .append("\"")
        .append(", []), lastPageHref: cr.findGlobal(")
        .append("\"")
        .append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(sb.getCurrentTemplateComponent(), "lastPageLink"))))
        .append("\"")
        .append(", [])});")
        .appendNewLine();
    sb.endContentBlock();
    // This closing tag ends the last-page item div left open before the script block. The next div
    // holds the total count.
    sb
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine()
        .appendIndent()
        .append("<div class=\"jt-toolbar-item-d borderNoneHover\">")
        .appendNewLine()
        .increaseIndent()
        .appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CommentsPager.Total_{0}", sb, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Supplies the content for the "{0}" in the "CommentsPager.Total_{0}" message: the PagerInfo
      // total size in a bold span. The parameter sb shadows the outer builder.
      public void invoke(TBuilderContext sb) {
        sb
            .append("<span class=\"bold\">")
            .append(html(Integer.valueOf(((PagerInfo) sb.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getTotalSize())))
            .append("</span>");
      }
    });
    // Three closings in order: the total item div, the inner wrapper div and the outer pager div
    // opened with the main element id.
    sb.appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine()
        .decreaseIndent()
        .appendIndent()
        .append("</div>")
        .appendNewLine();
  }

  /**
   * When enabled, builds a CommentWidget template URI with two query parameters. The first is
   * issueId, taken from this component's "issueId" template parameter. The second is p, the
   * first-row offset, and both values are converted by the typeConvertManager bean. For example,
   * getPageUrl(true, 20) gives a link with p=20, while getPageUrl(false, 20) ignores the 20.
   */
  public String getPageUrl(boolean enabled, int p) {
    if (enabled) {
      return UrlUtil.getHtmlTemplateUri("CommentWidget", "issueId", new QueryParameter[]{new QueryParameter("issueId", (String) getTemplateParameters().get("issueId"), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("p", Integer.valueOf(p), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))});
    } else {
      // A disabled button still gets an href, but following it does nothing.
      StringBuilder sb = new StringBuilder();
      sb.append("javascript:void(0)");
      return sb.toString();
    }
  }



}
