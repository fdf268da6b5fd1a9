/*
 * Factory that creates EditRole root template components, either with no arguments or attached to
 * a parent with a name and parameter map.
 */
package jetbrains.charisma.smartadmin.role2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditRole_RootHtmlTemplateFactory implements ITemplateFactory {
  public EditRole_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditRole_RootHtmlTemplateComponent();
  }

  /**
   * Passes parent, name and parameters straight to the matching constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditRole_RootHtmlTemplateComponent(parent, name, params);
  }
}
