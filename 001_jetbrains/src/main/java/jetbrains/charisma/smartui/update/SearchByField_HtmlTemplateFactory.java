/*
 * Creates SearchByField_HtmlTemplateComponent instances for the template runtime. create() yields
 * one named SearchByField with no parent, while the three-argument form forwards parent, name and
 * parameters unchanged.
 */
package jetbrains.charisma.smartui.update;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SearchByField_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new SearchByField_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent templateParent, String templateName, Map<String, Object> templateParameters) {
    return new SearchByField_HtmlTemplateComponent(templateParent, templateName, templateParameters);
  }
}
