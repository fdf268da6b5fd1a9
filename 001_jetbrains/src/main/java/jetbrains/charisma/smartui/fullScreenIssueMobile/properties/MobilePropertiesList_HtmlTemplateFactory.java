/*
 * Factory that creates MobilePropertiesList components, either standalone with the default
 * template name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.properties;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobilePropertiesList_HtmlTemplateFactory implements ITemplateFactory {

  public MobilePropertiesList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MobilePropertiesList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new MobilePropertiesList_HtmlTemplateComponent(parent, name, params);
  }

}
