/*
 * Factory that creates a new DatabaseBackup_RootHtmlTemplateComponent on each call, either with no
 * arguments or tied to a parent component, a template name and a parameter map.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DatabaseBackup_RootHtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new DatabaseBackup_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new DatabaseBackup_RootHtmlTemplateComponent(parent, name, params);
  }
}
