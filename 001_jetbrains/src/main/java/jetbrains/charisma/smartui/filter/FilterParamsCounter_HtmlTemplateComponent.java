/*
 * Writes one span whose content is the total of the FilterParams found under the "params" template
 * parameter, and registers that span as the element to refresh. renderTemplate does all the work,
 * and the constructors only choose the action controller, the parent and the template name. The
 * template parameters ("params", "css") are read again on every render, so a refresh of the span
 * shows the count as it stands at that moment.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the number of issues a filter section counted, once the count is calculated.
 */
public class FilterParamsCounter_HtmlTemplateComponent extends TemplateComponent {

  public FilterParamsCounter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FilterParamsCounter_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FilterParamsCounter_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FilterParamsCounter_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the template name defaults to "FilterParamsCounter"; the
   * no-argument form below also has no parameters.
   */
  public FilterParamsCounter_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FilterParamsCounter", templateParameters);
  }

  public FilterParamsCounter_HtmlTemplateComponent() {
    super(null, null, "FilterParamsCounter");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is taken from "id" when given, otherwise built from the component's full labeled name
    // for "counter"; checkId below gets the same fallback, so the refresh id and the written id
    // come from one source.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("counter"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("counter"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("counter"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    // The "css" parameter becomes the class attribute and is escaped like the id.
    builderContext.append(HtmlStringUtil.html(((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("css"))));
    builderContext.append("\">");
    // The total is written only when params exist and report isCalculated. Otherwise the span
    // stays empty: params not yet calculated gives the span tags with no number between them.
    if (((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")) != null && ((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).isCalculated()) {
      builderContext.append(String.valueOf(((FilterParams) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("params")).getTotal()));
    }
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
}
