/*
 * Factory that hands the template runtime new IntegerEditor components, either with default
 * settings or attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.customfields.simple.integer;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IntegerEditor_HtmlTemplateFactory implements ITemplateFactory{
  public IntegerEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create(){
    return new IntegerEditor_HtmlTemplateComponent();
  }
  
  /**
   * Delegates to the constructor that passes no action controller.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters){
    return new IntegerEditor_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
