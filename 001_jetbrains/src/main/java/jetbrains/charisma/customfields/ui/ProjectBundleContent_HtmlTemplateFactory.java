/*
 * Creates ProjectBundleContent_HtmlTemplateComponent instances for the template runtime, either
 * standalone under its default template name or as a named child of a parent with parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectBundleContent_HtmlTemplateFactory implements ITemplateFactory {
  public ProjectBundleContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectBundleContent_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, the child's template name and the parameters straight to the component's
   * matching three-argument constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    return new ProjectBundleContent_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
