/*
 * Factory that creates WikiHelpWrapper_RootHtmlTemplateComponent instances: create() yields a
 * detached component named "WikiHelpWrapper", and the three-argument form attaches one to the
 * given parent with the given name and parameters.
 */
package jetbrains.charisma.wiki.ui;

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
