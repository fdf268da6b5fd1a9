/*
 * Creates ExportPanel components. The no-argument create makes a root panel named "ExportPanel",
 * and the other create attaches a panel to a parent under the given name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportPanel_HtmlTemplateFactory implements ITemplateFactory {

  public ExportPanel_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ExportPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ExportPanel_HtmlTemplateComponent(parent, name, params);
  }

}
