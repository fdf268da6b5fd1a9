/*
 * A template factory for the EditUser root component. The no-argument create uses the component's
 * default constructor, while the three-argument form passes the parent, template name and
 * parameters through unchanged.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditUser_RootHtmlTemplateFactory implements ITemplateFactory {
  public EditUser_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditUser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new EditUser_RootHtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
