/*
 * Creates HistoryBrowser template components, either bare or attached to a parent with a reference
 * name and parameter map that are passed straight to the constructor.
 */
package jetbrains.charisma.smartui.eventBrowser;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class HistoryBrowser_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new HistoryBrowser_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentComponent, String refName, Map<String, Object> parameters) {
    return new HistoryBrowser_RootHtmlTemplateComponent(parentComponent, refName, parameters);
  }
}
