/*
 * Template factory that makes SelectDefaultVersionBundleStep_HtmlTemplateComponent instances:
 * create() gives one with the default template name, and the three-argument form gives one under a
 * parent with a name and params.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectDefaultVersionBundleStep_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectDefaultVersionBundleStep_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    // Uses the constructor that takes parent, name and parameters, so the component has no action
    // controller of its own.
    return new SelectDefaultVersionBundleStep_HtmlTemplateComponent(parentTemplateComponent, name, params);
  }
}
