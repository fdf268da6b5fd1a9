/*
 * Creates EditBundleDialog template components: the no-argument form uses the component's default
 * template name, and the other form passes the parent, name and parameters straight through.
 */
package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditBundleDialog_HtmlTemplateFactory implements ITemplateFactory {
  public EditBundleDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditBundleDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditBundleDialog_HtmlTemplateComponent(parent, name, params);
  }
}
