/*
 * Supplies MobileDescription components to the template framework, either parentless with the
 * default name "MobileDescription" or attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileDescription_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileDescription_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileDescription_HtmlTemplateComponent(parent, name, params);
  }

}
