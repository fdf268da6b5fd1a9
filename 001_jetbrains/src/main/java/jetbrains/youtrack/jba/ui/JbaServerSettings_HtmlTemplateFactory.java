/*
 * Creates the JBA server settings HTML template component, either on its own or attached to a
 * parent under a name with the given parameters.
 */
package jetbrains.youtrack.jba.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JbaServerSettings_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new JbaServerSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new JbaServerSettings_HtmlTemplateComponent(parent, name, params);
  }
}
