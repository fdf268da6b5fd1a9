/*
 * Creates Bookmarklet root template components, either standalone or attached to a parent with a
 * template name and parameters.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Bookmarklet_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new Bookmarklet_RootHtmlTemplateComponent();


  }

  /**
   * Passes its arguments straight to the matching constructor.
   */
  public TemplateComponent create(TemplateComponent _parentTemplateComponent, String templateName, Map<String, Object> parameters) {
    return new Bookmarklet_RootHtmlTemplateComponent(_parentTemplateComponent, templateName, parameters);
  }
}
