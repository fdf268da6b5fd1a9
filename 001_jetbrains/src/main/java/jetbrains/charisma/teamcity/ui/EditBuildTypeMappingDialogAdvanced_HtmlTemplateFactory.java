/*
 * Creates EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent instances for the template
 * runtime. create() uses the fixed default template name with no parent, and create(parent, name,
 * params) attaches the component under a given parent and name.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditBuildTypeMappingDialogAdvanced_HtmlTemplateFactory implements ITemplateFactory {
  public EditBuildTypeMappingDialogAdvanced_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditBuildTypeMappingDialogAdvanced_HtmlTemplateComponent(parent, name, params);
  }
}
