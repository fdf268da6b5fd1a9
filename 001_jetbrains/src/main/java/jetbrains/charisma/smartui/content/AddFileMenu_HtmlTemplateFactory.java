/*
 * Supplies the template runtime with new AddFileMenu_HtmlTemplateComponent instances, either
 * standalone or bound to a parent, template name and parameters.
 */
package jetbrains.charisma.smartui.content;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AddFileMenu_HtmlTemplateFactory implements ITemplateFactory {

  public AddFileMenu_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new AddFileMenu_HtmlTemplateComponent();
  }

  /**
   * Passes all three arguments unchanged to the component constructor, returning a fresh component
   * on each call.
   */
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    return new AddFileMenu_HtmlTemplateComponent(parent, templateName, templateParameters);
  }

}
