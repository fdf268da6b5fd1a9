/*
 * Builds IssueLinkTypes_RootHtmlTemplateComponent instances for the template runtime, either as a
 * standalone root or attached to a parent component under a given name with a parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class IssueLinkTypes_RootHtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new IssueLinkTypes_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new IssueLinkTypes_RootHtmlTemplateComponent(parent, name, params);
  }
}
