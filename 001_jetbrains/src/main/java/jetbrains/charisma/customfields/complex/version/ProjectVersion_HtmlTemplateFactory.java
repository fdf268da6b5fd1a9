/*
 * Template factory that makes ProjectVersion_HtmlTemplateComponent instances, either on their own
 * or under a parent component with a name and parameters.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectVersion_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ProjectVersion_HtmlTemplateComponent();
  }

  /**
   * The parent, name and params go straight to the matching component constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    return new ProjectVersion_HtmlTemplateComponent(parentTemplateComponent, name, params);
  }
}
