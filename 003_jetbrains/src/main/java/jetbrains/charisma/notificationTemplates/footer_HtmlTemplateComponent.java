/*
 * Renders the closing signature paragraph of an HTML notification, naming the application with its
 * version and build number. All three values come from the "centralManager" bean and are
 * HTML-escaped. No template parameters are read. getTemplateComponent reuses a same-named child
 * component of the component being rendered, or creates a new one, then sets its parameters.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class footer_HtmlTemplateComponent extends TemplateComponent {

  public footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public footer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public footer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public footer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without an explicit name the template is registered as "footer".
   */
  public footer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "footer", templateParameters);
  }

  public footer_HtmlTemplateComponent() {
    super(null, null, "footer");
  }

  /**
   * Replaces the inherited executor field with a new InheritTransactionExecutor on each call.
   */
  public void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * The output reads "Sincerely yours, <name> <version> (build #<build>)" inside a gray 12px
   * paragraph; the indent is raised for the text line and lowered again before "</p>".
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p style=\"color: gray;font-size: 12px\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Sincerely yours, ");
    // The "centralManager" bean is fetched from the ServiceLocator separately for each of the
    // three values.
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append(" ");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationVersion()));
    builderContext.append(" (build #");
    builderContext.append(webr.framework.function.HtmlStringUtil.html(((CentralManager)ServiceLocator.getBean("centralManager")).getAppicationBuild()));
    builderContext.append(")");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Nested renders reuse an existing child component by name; at top level a new "footer" instance
   * is made and templateName is ignored. Parameters are set in both cases.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent result = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      result = builderContext.getOldChildTemplateComponent(templateName);
      if (result == null) {
        result = new footer_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      result = new footer_HtmlTemplateComponent();
    }
    result.setTemplateParameters(templateParameters);
    return result;
  }

}
