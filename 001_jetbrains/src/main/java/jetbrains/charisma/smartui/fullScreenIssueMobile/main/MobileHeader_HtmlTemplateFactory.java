/*
 * Supplies MobileHeader components to the template framework, either parentless with the default
 * name "MobileHeader" or under a given parent with a given name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileHeader_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileHeader_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileHeader_HtmlTemplateComponent(parent, name, params);
  }

}
