/*
 * Factory for SearchDebug_RootHtmlTemplateComponent: the no-argument create returns a bare
 * instance, while the other passes the parent component, name and parameter map straight to the
 * matching constructor.
 */
package jetbrains.youtrack.debug.search;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SearchDebug_RootHtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new SearchDebug_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentComponent, String name, Map<String, Object> params) {
    return new SearchDebug_RootHtmlTemplateComponent(parentComponent, name, params);
  }
}
