/*
 * Writes one table cell for a notification: the text parameter shown in the color and
 * backgroundColor parameters, which are placed into the cell's inline style. No child components
 * are built, so renderTemplate is the only method that produces output. The static factory reuses
 * a component left from the previous build under the same name, or else makes a new one.
 */
package jetbrains.charisma.notificationTemplates;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ColoredProperty_HtmlTemplateComponent extends TemplateComponent {

  public ColoredProperty_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ColoredProperty_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ColoredProperty_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ColoredProperty_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a controller or parent, the template name is fixed to ColoredProperty; the other
   * constructors take the name from the caller.
   */
  public ColoredProperty_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ColoredProperty", templateParameters);
  }

  public ColoredProperty_HtmlTemplateComponent() {
    super(null, null, "ColoredProperty");
  }

  @Override
  public void createExecutor() {
    // Each call installs a new InheritTransactionExecutor in the inherited executor field.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" style=\"white-space: nowrap;border-bottom: 1px solid #E8EAEC;border-top: 1px solid #E8EAEC;border-left: 1px solid #E8EAEC;font-size: 80%!important;overflow: hidden;padding: 0;text-align: center;color: ");
    // color and backgroundColor are written into the style attribute as given, without html()
    // escaping, so they are expected to be plain CSS color values such as #E8EAEC.
    builderContext.append((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("color"));
    builderContext.append(";background-color: ");
    builderContext.append((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("backgroundColor"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Appending an empty string between the indent and the newline leaves a blank, indented line
    // before the text.
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The cell text is the only parameter passed through html() before it is written.
    builderContext.append(HtmlStringUtil.html((String)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("text")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
    // this function is empty
  }

  /**
   * Returns the previous child with this name when a current component exists, or creates a new
   * one under it, or a standalone one otherwise. The given parameters are always set last, so a
   * new instance from the two-argument constructor only gets them here.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ColoredProperty_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new ColoredProperty_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
