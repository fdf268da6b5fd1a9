/*
 * Creates Rules_HtmlTemplateComponent instances, either standalone under the default "Rules"
 * template name, or nested under a parent component with a given label and parameters.
 */
package jetbrains.youtrack.workflow.ui.admin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Rules_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new Rules_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent tc, String label, Map<String, Object> templateParameters) {
    return new Rules_HtmlTemplateComponent(tc, label, templateParameters);
  }
}
