/*
 * Creates ReleaseNotes_RootHtmlTemplateComponent instances for the template framework, either bare
 * or attached to a parent component with a name and a parameter map.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ReleaseNotes_RootHtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new ReleaseNotes_RootHtmlTemplateComponent();
  }
  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ReleaseNotes_RootHtmlTemplateComponent(parent, name, params);
  }
}
