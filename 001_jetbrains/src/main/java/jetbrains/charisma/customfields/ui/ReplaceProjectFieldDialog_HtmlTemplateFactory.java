/*
 * Creates the replace-field dialog component, either with the default template name and no parent,
 * or attached to a given parent under a given name and parameter map.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReplaceProjectFieldDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ReplaceProjectFieldDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ReplaceProjectFieldDialog_HtmlTemplateComponent(parent, name, params);
  }
}
