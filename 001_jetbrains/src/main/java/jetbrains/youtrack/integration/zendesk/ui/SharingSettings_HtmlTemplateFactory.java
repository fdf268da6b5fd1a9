/*
 * Builds SharingSettings template components, either standalone under the default name or attached
 * to a parent with a given name and parameters.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SharingSettings_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SharingSettings_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    return new SharingSettings_HtmlTemplateComponent(parentTemplateComponent, name, params);
  }
}
