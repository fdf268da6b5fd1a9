/*
 * Builds ViewUserPermissions_HtmlTemplateComponent instances for the template runtime through
 * ITemplateFactory, either standalone or nested under a parent component with a name and
 * parameters.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ViewUserPermissions_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new ViewUserPermissions_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    // Hands all three arguments unchanged to the component's constructor.
    return new ViewUserPermissions_HtmlTemplateComponent(parent, name, params);
  }
}
