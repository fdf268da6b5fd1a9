/*
 * Creates RingHeaderSettings root components, either standalone with the default template name or
 * under a given parent with a name and parameters. Neither path supplies an action controller.
 */
package jetbrains.charisma.smartadmin.ringHeaderSettings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RingHeaderSettings_RootHtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new RingHeaderSettings_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RingHeaderSettings_RootHtmlTemplateComponent(parent, name, params);
  }

}
