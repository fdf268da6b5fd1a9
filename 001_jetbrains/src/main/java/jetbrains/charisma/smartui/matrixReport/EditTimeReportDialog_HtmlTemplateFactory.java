/*
 * Creates EditTimeReportDialog_HtmlTemplateComponent instances. create() makes a root component
 * named "EditTimeReportDialog", while create(parent, name, params) attaches one to a parent.
 */
package jetbrains.charisma.smartui.matrixReport;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditTimeReportDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new jetbrains.charisma.smartui.matrixReport.EditTimeReportDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new jetbrains.charisma.smartui.matrixReport.EditTimeReportDialog_HtmlTemplateComponent(parent, name, params);
  }
}
