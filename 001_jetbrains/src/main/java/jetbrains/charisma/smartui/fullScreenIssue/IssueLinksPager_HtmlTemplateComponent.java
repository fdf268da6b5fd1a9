/*
 * Draws a pager as a div of previous and next links around "current / total", and turns clicks on
 * those links into calls of the "pagerClick" callback. Rendering and click handling both read
 * "pagerInfo" from the template parameters. renderTemplate uses it to decide which links exist,
 * and the handlers set up in initEventHandlers ask it for the first row of the target page when
 * the click is handled. The links have no working href, so a click acts only through the widget
 * events bound by name to "prevPage" and "nextPage".
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Pager of the links list: previous and next links around the current page number. A click passes
 * the first row of the chosen page to the "pagerClick" callback.
 */
public class IssueLinksPager_HtmlTemplateComponent extends TemplateComponent {

  public IssueLinksPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueLinksPager_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueLinksPager", templateParameters);
  }

  public IssueLinksPager_HtmlTemplateComponent() {
    super(null, null, "IssueLinksPager");
  }

  /**
   * Handlers are bound by widget name, so these names must match the labels renderTemplate uses
   * for the two links.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("prevPage").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // Both parameters are read when the click is handled, not when the pager was rendered, so
      // the callback receives the row PagerInfo reports at that moment, boxed as an Integer.
      public void invoke() {
        ((_FunctionTypes._void_P1_E0<? super Integer>) IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerClick")).invoke(((PagerInfo) IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).getPrevPageFirstRow());
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("nextPage").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P1_E0<? super Integer>) IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerClick")).invoke(((PagerInfo) IssueLinksPager_HtmlTemplateComponent.this.getTemplateParameters().get("pagerInfo")).getNextPageFirstRow());
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" wins over the default built from the "linksPager" label, and the result
    // becomes this component's refresh element id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPager"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("linksPager"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("linksPager"))));
    builderContext.append("\"");
    builderContext.append(" class=\"pager\"");
    builderContext.append(">");
    // pagerInfo must be set, since it is cast and used without a null check. On the first page
    // hasPrevPage is false and no previous link is written.
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasPrevPage()) {
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prevPage"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prevPage"))));
      builderContext.append("\"");
      // The href does nothing by itself; the link acts only through the event handler bound to
      // "prevPage".
      builderContext.append(" class=\"action\" href=\"javascript:void(0)\"");
      builderContext.append(">&larr;</a> ");
    }
    // getCurrentPage counts from zero, so one is added for display: current page 0 of 3 pages
    // shows "1 / 3".
    builderContext.append(String.valueOf(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getCurrentPage() + 1));
    builderContext.append(" / ");
    builderContext.append(String.valueOf(((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).getPagesCount()));
    if (((PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo")).hasNextPage()) {
      // The separating space goes before the next link here and after the previous link above, so
      // no stray space is left when a link is missing; the last of 3 pages gives "← 3 / 3".
      builderContext.append(" ");
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextPage"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextPage"))));
      builderContext.append("\"");
      builderContext.append(" class=\"action\" href=\"javascript:void(0)\"");
      builderContext.append(">&rarr;</a>");
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
