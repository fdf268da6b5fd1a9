/*
 * Builds the mobile multi-group selector component, either with its default template name and no
 * parameters or under a given parent, name and parameter map.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MultiGroupSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MultiGroupSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MultiGroupSelectorEditorMobile_HtmlTemplateComponent(parent, name, params);
  }
}
