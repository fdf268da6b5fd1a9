/*
 * Creates DashboardLink components, either standalone under the fixed template name or attached to
 * a parent with the given name and parameters.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DashboardLink_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new DashboardLink_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new DashboardLink_HtmlTemplateComponent(parent, name, params);
  }
}
