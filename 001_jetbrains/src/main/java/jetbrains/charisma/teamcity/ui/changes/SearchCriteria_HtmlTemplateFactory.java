/*
 * Creates SearchCriteria template components for the template runtime: create() calls the
 * component's no-argument constructor, while the other form passes parent, name and parameters to
 * its three-argument constructor.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SearchCriteria_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new SearchCriteria_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new SearchCriteria_HtmlTemplateComponent(parent, name, params);
  }
}
