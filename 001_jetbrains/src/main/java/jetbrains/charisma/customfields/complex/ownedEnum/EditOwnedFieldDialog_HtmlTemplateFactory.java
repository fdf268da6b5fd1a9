/*
 * Creates EditOwnedFieldDialog_HtmlTemplateComponent instances, either standalone or attached to a
 * parent template with a name and a data map.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditOwnedFieldDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new EditOwnedFieldDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> data) {
    return new EditOwnedFieldDialog_HtmlTemplateComponent(parent, name, data);
  }

}
