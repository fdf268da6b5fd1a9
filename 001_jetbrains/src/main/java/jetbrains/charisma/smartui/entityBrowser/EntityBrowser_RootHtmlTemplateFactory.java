/*
 * Factory that makes EntityBrowser root components, either standalone with the default name or
 * attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.entityBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EntityBrowser_RootHtmlTemplateFactory implements ITemplateFactory {
  public EntityBrowser_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EntityBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name,
      Map<String, Object> params) {
    return new EntityBrowser_RootHtmlTemplateComponent(parent, name, params);
  }
}
