/*
 * Renders the header label for the work item types table. It emits the localized
 * "WorkItemTypes.Name_{0}" message, whose placeholder is filled with a table__count span holding
 * the total. That total is formatted by a second localized message, nested inside the first, from
 * the "count" template parameter.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class WorkItemTypesTableHead_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child constructor used by the factory. The parameters should include "count" before rendering.
   */
  public WorkItemTypesTableHead_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemTypesTableHead_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkItemTypesTableHead_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkItemTypesTableHead_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemTypesTableHead_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkItemTypesTableHead", templateParameters);
  }

  /**
   * Defaults the template name to "WorkItemTypesTableHead" and supplies no parameters.
   */
  public WorkItemTypesTableHead_HtmlTemplateComponent() {
    super(null, null, "WorkItemTypesTableHead");
  }

  /**
   * Writes a single indented line, with the nested message markup placed where {0} falls in the
   * outer message.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    ((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("WorkItemTypes.Name_{0}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      // Supplied as the {0} argument in the form of a closure over the builder context. It appends
      // the span markup instead of passing a plain string.
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<span class=\"table__count\">");
        ((Localizer)(ServiceLocator.getBean("localizer"))).localizedMsgForTemplateContent("BuildBundleValues._{0}_total", builderContext, new Object[]{((Long)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("count"))});
        builderContext.append("</span>");
      }
    }});
    builderContext.appendNewLine();
  }
}
