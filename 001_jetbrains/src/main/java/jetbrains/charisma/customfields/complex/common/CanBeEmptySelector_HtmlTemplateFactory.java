/*
 * Factory that builds CanBeEmptySelector_HtmlTemplateComponent instances for the template runtime.
 * It can build one bare, or attached to a parent component with the constructor signature and
 * parameter map passed through unchanged.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CanBeEmptySelector_HtmlTemplateFactory implements ITemplateFactory {

  public CanBeEmptySelector_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CanBeEmptySelector_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String constructorSignature, Map<String, Object> parameters) {
    return new CanBeEmptySelector_HtmlTemplateComponent(parent, constructorSignature, parameters);
  }

}
