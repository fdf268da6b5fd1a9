/*
 * Supplies ProjectRelatedSettings_HtmlTemplateComponent instances through ITemplateFactory.
 * create() calls the no-argument constructor. The three-argument create forwards the parent
 * component, template name and parameter map unchanged to the constructor.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ProjectRelatedSettings_HtmlTemplateFactory implements ITemplateFactory {

  public ProjectRelatedSettings_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ProjectRelatedSettings_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new ProjectRelatedSettings_HtmlTemplateComponent(parent, name, params);
  }

}
