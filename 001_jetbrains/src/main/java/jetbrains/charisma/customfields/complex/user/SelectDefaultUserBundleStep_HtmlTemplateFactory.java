/*
 * Creates the user-bundle selection step component for the template runtime. The no-argument
 * create builds a standalone component, and the three-argument create attaches it to a parent
 * under the given template name and parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultUserBundleStep_HtmlTemplateFactory implements ITemplateFactory {
  public SelectDefaultUserBundleStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectDefaultUserBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new SelectDefaultUserBundleStep_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
