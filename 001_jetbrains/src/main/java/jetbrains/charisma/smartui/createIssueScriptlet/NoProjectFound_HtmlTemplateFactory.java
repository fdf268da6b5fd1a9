/*
 * Supplies the template runtime with fresh NoProjectFound_HtmlTemplateComponent instances, either
 * unnamed or attached to a parent component under the given name and parameters.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NoProjectFound_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new NoProjectFound_HtmlTemplateComponent();
  }
  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    // A new component is created on every call.
    return new NoProjectFound_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
