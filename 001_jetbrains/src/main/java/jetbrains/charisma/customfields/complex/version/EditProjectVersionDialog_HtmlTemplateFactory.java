/*
 * Creates EditProjectVersionDialog_Html template components, either standalone or under a parent
 * with the given key and parameters passed straight to the component constructor.
 */
package jetbrains.charisma.customfields.complex.version;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditProjectVersionDialog_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new EditProjectVersionDialog_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String key, Map<String, Object> parameters) {
    return new EditProjectVersionDialog_HtmlTemplateComponent(parent, key, parameters);
  }
}
