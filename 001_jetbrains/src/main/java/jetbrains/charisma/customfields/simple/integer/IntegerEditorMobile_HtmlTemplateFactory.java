/*
 * Builds IntegerEditorMobile template components for the template runtime, either with the default
 * name and no parameters, or under a given parent, name and parameter map.
 */
package jetbrains.charisma.customfields.simple.integer;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IntegerEditorMobile_HtmlTemplateFactory implements ITemplateFactory {

  public IntegerEditorMobile_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new IntegerEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IntegerEditorMobile_HtmlTemplateComponent(parent, name, params);
  }
}
