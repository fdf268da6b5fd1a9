/*
 * Renders a div telling how many issues match the current filter. The element id is resolved
 * through ParameterUtil from the "id" parameter and the full labeled input name of "result", and
 * is registered as the refresh element. The template variable count picks the text: a negative
 * value shows that no filter is selected, zero shows no matching issues, and a positive value
 * shows a Show link to the Issues page, carrying projectKey and q query parameters, followed by
 * the count. getTemplateComponent reuses an existing child component under a parent, so repeated
 * renders keep one instance per template name.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class FilterResults_HtmlTemplateComponent extends TemplateComponent {

  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public FilterResults_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public FilterResults_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root component with no controller or parent, using the default template name "FilterResults".
   */
  public FilterResults_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "FilterResults", templateParameters);
  }

  public FilterResults_HtmlTemplateComponent() {
    super(null, null, "FilterResults");
  }

  @Override
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The refresh element id must be set before tryRenderHidden is called, so the div can later be
    // found and re-rendered by this id.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("result")});
    this.setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("result"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is escaped with HtmlStringUtil.html because it is placed inside a quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("result"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
        // count must be set as an Integer template variable; a missing value fails when it is
        // unboxed. The checks run from negative, to zero, to positive: count -1 gives "No filter
        // is selected.", 0 gives "No matching issues.", and 5 gives the link.
        if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("count")).intValue() >= 0) {
          if (((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("count")).intValue() > 0) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // Both query values are converted through the typeConvertManager bean. The whole URL
            // is then HTML-escaped so that characters in the query cannot break the href
            // attribute.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issues", "projectKey", new QueryParameter("projectKey", (String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("projectKey"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", (String) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("query"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
            builderContext.append("\">Show</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(" ");
            builderContext.append(HtmlStringUtil.html((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("count")));
            builderContext.append(" matching ");
            // For count 3 this writes " 3 matching ", then whatever PluralUtil.pluralize returns
            // for "issue" and 3, then a period.
            builderContext.append(HtmlStringUtil.html(PluralUtil.pluralize("issue", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("count")).intValue())));
            builderContext.append(".");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("No matching issues.");
            builderContext.appendNewLine();
          }
        } else {
          builderContext.appendIndent();
          builderContext.append("No filter is selected.");
          builderContext.appendNewLine();
        }

    // Matches the increaseIndent made after the opening tag, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Left empty, so populating reads nothing back into this component.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * With a current component, an old child under templateName is reused, and a new child is
   * created only when none exists. Without one, a root instance is made. The parameters are
   * applied to the result in both cases, replacing those of a reused child.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new FilterResults_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new FilterResults_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
