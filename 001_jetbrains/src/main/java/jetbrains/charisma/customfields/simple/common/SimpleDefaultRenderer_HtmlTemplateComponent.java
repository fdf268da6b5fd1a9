/*
 * Template component for the "SimpleDefaultRenderer" template. Its rendering emits only an indent
 * and a line break, with no markup. The constructors fill in null for whichever of the action
 * controller or parent is not supplied.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class SimpleDefaultRenderer_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Takes a parent and no action controller, the form the factory uses.
   */
  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used with parameters only; the template name is fixed as "SimpleDefaultRenderer".
   */
  public SimpleDefaultRenderer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SimpleDefaultRenderer", templateParameters);
  }

  public SimpleDefaultRenderer_HtmlTemplateComponent() {
    super(null, null, "SimpleDefaultRenderer");
  }

  /**
   * Writes no HTML at all, so the rendered output is just whitespace.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
  }

}
