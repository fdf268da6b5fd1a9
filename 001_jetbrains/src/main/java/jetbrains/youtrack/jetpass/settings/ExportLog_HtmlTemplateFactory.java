/*
 * Creates export-log panel components for the template framework, either standalone under the
 * default "ExportLog" template or under a parent with a given name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportLog_HtmlTemplateFactory implements ITemplateFactory {
  public ExportLog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ExportLog_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new ExportLog_HtmlTemplateComponent(parent, name, params);
  }
}
