/*
 * Builds AssigneeNote template components, either standalone under the fixed template name or
 * under a given parent with a name and parameters.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AssigneeNote_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new AssigneeNote_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new AssigneeNote_HtmlTemplateComponent(parent, name, params);
  }
}
