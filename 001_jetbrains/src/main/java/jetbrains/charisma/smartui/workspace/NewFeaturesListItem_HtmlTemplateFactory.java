/*
 * Template factory that builds NewFeaturesListItem components, either with the default name and no
 * parent or attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewFeaturesListItem_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new NewFeaturesListItem_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NewFeaturesListItem_HtmlTemplateComponent(parent, name, params);
  }
}
