/*
 * Creates EditMatrixReportDialog_HtmlTemplateComponent instances. create() gives a root component
 * named "EditMatrixReportDialog", and create(parent, name, params) attaches one to a parent.
 */
package jetbrains.charisma.smartui.matrixReport;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditMatrixReportDialog_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new jetbrains.charisma.smartui.matrixReport.EditMatrixReportDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new jetbrains.charisma.smartui.matrixReport.EditMatrixReportDialog_HtmlTemplateComponent(parent, name, params);
  }
}
