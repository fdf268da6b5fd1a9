/*
 * Creates SingleGroupSelectorEditorMobile components for the template runtime. The no-argument
 * form uses the default template name, and the three-argument form attaches the component to a
 * parent under the given name and parameters.
 */
package jetbrains.charisma.customfields.complex.group;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SingleGroupSelectorEditorMobile_HtmlTemplateFactory implements ITemplateFactory {

  public SingleGroupSelectorEditorMobile_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SingleGroupSelectorEditorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SingleGroupSelectorEditorMobile_HtmlTemplateComponent(parent, name, params);
  }
}
