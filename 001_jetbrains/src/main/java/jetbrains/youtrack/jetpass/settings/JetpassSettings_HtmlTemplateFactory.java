/*
 * Creates JetPass settings template components, either standalone or attached to a parent under
 * the given container id with the given parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JetpassSettings_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new JetpassSettings_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String containerId, Map<String, Object> params) {
    return new JetpassSettings_HtmlTemplateComponent(parent, containerId, params);
  }
}
