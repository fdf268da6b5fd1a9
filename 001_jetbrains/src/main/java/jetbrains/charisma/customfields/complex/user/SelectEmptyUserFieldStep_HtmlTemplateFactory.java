/*
 * Creates SelectEmptyUserFieldStep_HtmlTemplateComponent instances for the template runtime,
 * either standalone with its default template name or attached to a parent with a given name and
 * parameters.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectEmptyUserFieldStep_HtmlTemplateFactory implements ITemplateFactory {


  public TemplateComponent create() {

    return new SelectEmptyUserFieldStep_HtmlTemplateComponent();
  }


  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> parameters) {

    return new SelectEmptyUserFieldStep_HtmlTemplateComponent(parent, templateName, parameters);
  }


}
