package jetbrains.charisma.historyWatcher;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Creates the HistoryWatcher root component, either unparented with its default name or attached
 * to a given parent, name and parameter map.
 */
public class HistoryWatcher_RootHtmlTemplateFactory implements ITemplateFactory {

  public HistoryWatcher_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new HistoryWatcher_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    return new HistoryWatcher_RootHtmlTemplateComponent(parent, name, templateParameters);
  }
}
