/*
 * Renders an admin page title as a breadcrumb trail inside a div with class admin__title. The
 * "nav" parameter is a list of string arrays that hold a label at index 0 and a link at index 1.
 * Every entry except the last becomes a link followed by a chevron separator span, and the last
 * entry becomes a plain span. The div's id comes from the component's labeled input name and is
 * also set as the refresh element id before any markup is written.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AdminBreadcrumb_HtmlTemplateComponent extends TemplateComponent {
  public AdminBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public AdminBreadcrumb_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public AdminBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public AdminBreadcrumb_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public AdminBreadcrumb_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminBreadcrumb", templateParameters);
  }
  public AdminBreadcrumb_HtmlTemplateComponent() {
    super(null, null, "AdminBreadcrumb");
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AdminBreadcrumb")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, the method returns at once and appends nothing of its
    // own.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute holds the component's reference path, so the rendered div can be matched
    // back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("AdminBreadcrumb"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is checked with the same key and argument as the earlier ParameterUtil lookup, then
    // HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AdminBreadcrumb")})));
    builderContext.append("\"");
    builderContext.append(" class=\"admin__title\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The cast is unchecked. A missing "nav" makes the loop throw NullPointerException, and an
    // empty list leaves only the opening and closing div. Example: nav
    // [["Admin","/admin"],["Users","/users"]] renders "Admin" as a link to /admin followed by a
    // chevron, then "Users" as a plain span.
    for (String[] n : (List<String[]>) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("nav")) {
      builderContext.appendIndent();
      // The last entry is found by reference identity with ==. If the same array instance also
      // appears earlier in the list, that earlier entry renders as a plain span too. Only non-last
      // entries read n[1], so the last entry needs just a label.
      if (n == ListSequence.fromList(((List<String[]>) ((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("nav"))).last()) {
        builderContext.append("<span class=\"ring-breadcrumb__element\">");
        builderContext.append(HtmlStringUtil.html(n[0]));
        builderContext.append("</span>");
      } else 
      {
        builderContext.append("<a class=\"ring-breadcrumb__element\" href=\"");
        // Both the link and the label are HTML-escaped before they go into the attribute and the
        // text.
        builderContext.append(HtmlStringUtil.html(n[1]));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(n[0]));
        builderContext.append("</a><span class=\"ring-breadcrumb__sep ring-font-icon ring-font-icon_chevron-right\"></span>");
      }
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
