/*
 * Supplies SelectBuildType template components, either with the default template name and no
 * parent, or under a given parent with a name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectBuildType_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SelectBuildType_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SelectBuildType_HtmlTemplateComponent(parent, name, params);
  }
}
