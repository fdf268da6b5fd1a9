/*
 * Supplies ExportStatus template components. The no-argument form yields one named "ExportStatus"
 * with no parent or props, and the other passes the parent, name and props straight through.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ExportStatus_HtmlTemplateFactory implements ITemplateFactory {
  public ExportStatus_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new ExportStatus_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTComp, String templateName, Map<String, Object> props) {
    return new ExportStatus_HtmlTemplateComponent(parentTComp, templateName, props);
  }
}
