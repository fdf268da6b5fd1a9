/*
 * Creates MobileProperty components, either detached with the default template name or attached to
 * a given parent under a given name with parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileProperty_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileProperty_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileProperty_HtmlTemplateComponent(parent, name, params);
  }
}
