/*
 * Creates BundleContentBreadcrumb_HtmlTemplateComponent instances for the template framework,
 * either bare or attached under a parent.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BundleContentBreadcrumb_HtmlTemplateFactory implements ITemplateFactory {
  public BundleContentBreadcrumb_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BundleContentBreadcrumb_HtmlTemplateComponent();
  }

  /**
   * Hands the parent, template name and parameters to the component's constructor unchanged, with
   * no null checks here.
   */
  public TemplateComponent create(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    return new BundleContentBreadcrumb_HtmlTemplateComponent(templateComponent, templateName, templateParameters);
  }
}
