/*
 * Creates LicenseLimitationsInfo template components, either standalone under the default template
 * name or attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LicenseLimitationsInfo_HtmlTemplateFactory implements ITemplateFactory {
  public LicenseLimitationsInfo_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    // A new component is built on each call; nothing is cached.
    TemplateComponent component = new LicenseLimitationsInfo_HtmlTemplateComponent();
    return component;
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    TemplateComponent component = new LicenseLimitationsInfo_HtmlTemplateComponent(parent, name, params);
    return component;
  }
}
