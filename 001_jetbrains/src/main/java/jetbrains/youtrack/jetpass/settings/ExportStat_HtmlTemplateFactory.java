/*
 * Creates ExportStat components. The no-argument create makes a root component named "ExportStat",
 * and the other create attaches one to a parent under the given name and parameters.
 */
package jetbrains.youtrack.jetpass.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportStat_HtmlTemplateFactory implements ITemplateFactory {

  public ExportStat_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ExportStat_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ExportStat_HtmlTemplateComponent(parent, name, params);
  }

}
