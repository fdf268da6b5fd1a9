/*
 * Factory for SelectDefaultBuildBundleStep components, either standalone with the default template
 * name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultBuildBundleStep_HtmlTemplateFactory implements ITemplateFactory {

  public SelectDefaultBuildBundleStep_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectDefaultBuildBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectDefaultBuildBundleStep_HtmlTemplateComponent(parent, name, params);
  }
}
