/*
 * Supplies the template framework with RingConnectionStatus components, either standalone or
 * nested under a parent with a given name and parameters.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RingConnectionStatus_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new RingConnectionStatus_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RingConnectionStatus_HtmlTemplateComponent(parent, name, params);
  }
}
