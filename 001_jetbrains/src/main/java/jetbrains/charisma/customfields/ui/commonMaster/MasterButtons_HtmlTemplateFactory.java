/*
 * Supplies MasterButtons components to the template runtime: create() uses the default
 * "MasterButtons" name, and create(parent, name, params) attaches the component under a parent
 * with the given name and parameters.
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MasterButtons_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MasterButtons_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MasterButtons_HtmlTemplateComponent(parent, name, params);
  }
}
