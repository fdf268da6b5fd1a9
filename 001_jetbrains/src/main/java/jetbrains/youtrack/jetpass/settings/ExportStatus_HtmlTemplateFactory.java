/*
 * Gives the template framework new ExportStatus components, either standalone with the default
 * template name or under a given parent with a given name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportStatus_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new ExportStatus_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> params) {
    return new ExportStatus_HtmlTemplateComponent(parent, templateName, params);
  }

}
