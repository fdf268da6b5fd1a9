/*
 * Template factory for SearchBar components, returning a default instance or one bound to the
 * given parent template, name and parameter map.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SearchBar_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new SearchBar_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SearchBar_HtmlTemplateComponent(parent, name, params);
  }
}
