/*
 * Creates RepositoriesList_HtmlTemplateComponent instances for the template runtime: the
 * no-argument create uses the default "RepositoriesList" name, while the other passes the parent,
 * name and parameters straight through.
 */
package jetbrains.youtrack.integration.github.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RepositoriesList_HtmlTemplateFactory implements ITemplateFactory {

  public RepositoriesList_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
   return new RepositoriesList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new RepositoriesList_HtmlTemplateComponent(parent, name, parameters);
  }
}
