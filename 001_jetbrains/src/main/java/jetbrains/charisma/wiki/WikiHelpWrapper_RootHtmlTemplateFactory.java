/*
 * Factory that hands the template runtime new WikiHelpWrapper_RootHtmlTemplateComponent instances,
 * either standalone with no arguments or attached to a given parent component under the given
 * template name and parameters.
 */
package jetbrains.charisma.wiki;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WikiHelpWrapper_RootHtmlTemplateFactory implements ITemplateFactory {
  public WikiHelpWrapper_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WikiHelpWrapper_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    return new WikiHelpWrapper_RootHtmlTemplateComponent(templateComponent, templateName, templateParameters);
  }
}
