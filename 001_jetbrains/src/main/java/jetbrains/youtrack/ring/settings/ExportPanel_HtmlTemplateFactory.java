/*
 * Creates ExportPanel components, either with the default "ExportPanel" name and no parent, or
 * under a given parent, name and parameters.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportPanel_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new ExportPanel_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ExportPanel_HtmlTemplateComponent(parent, name, params);
  }
}
