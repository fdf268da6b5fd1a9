/*
 * Creates PermittedGroupIcon_HtmlTemplateComponent instances, either with the no-argument
 * constructor or under a parent with the given template name and parameters map.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class PermittedGroupIcon_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new PermittedGroupIcon_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new PermittedGroupIcon_HtmlTemplateComponent(parent, name, params);
  }

}
