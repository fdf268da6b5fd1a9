/*
 * Creates ChromeFrameInstall page components, either under the default template name with no
 * parent, or attached to a given parent with a given name and parameter map.
 */
package jetbrains.charisma.errors;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ChromeFrameInstall_RootHtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new ChromeFrameInstall_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ChromeFrameInstall_RootHtmlTemplateComponent(parent, name, params);
  }
}
