/*
 * Renders the "EditMatrixReportDialog" page fragment in two parts. First, inside the
 * "__JAVASCRIPT_CONTENT__" content block, it writes script that creates a reports controller for
 * the "matrix" report type, registers an edit handler under the "matrix" key and binds that
 * handler to clicks on "createMatrixReport" elements. Second, it appends the form HTML produced by
 * EditMatrixReportTemplate. The constructors only forward to TemplateComponent, and
 * EditMatrixReportDialog_HtmlTemplateFactory is one place that creates instances.
 */
package jetbrains.charisma.smartui.matrixReport;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class EditMatrixReportDialog_HtmlTemplateComponent extends TemplateComponent {
  public EditMatrixReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditMatrixReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditMatrixReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditMatrixReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use the fixed name "EditMatrixReportDialog" and pass a
   * null action controller and a null parent.
   */
  public EditMatrixReportDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditMatrixReportDialog", templateParameters);
  }

  public EditMatrixReportDialog_HtmlTemplateComponent() {
    super(null, null, "EditMatrixReportDialog");
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Everything appended from here until endContentBlock belongs to the block named
    // "__JAVASCRIPT_CONTENT__". The form HTML at the end is appended only after that block is
    // closed.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new reports.ReportsController(false, \"\", \"matrix\", \"\", \"\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("editHandlersContainer.registerHandler(\"matrix\", function (event) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The generated handler treats an empty event.data as a new report. Any other value is taken
    // as the name of the existing report to edit.
    builderContext.append("editMatrixReport.isNew = event.data == \"\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("editMatrixReport.name = event.data;");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("editMatrixReport.show();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // jQuery's click(data, handler) form stores "" in event.data, so for example a click on a
    // createMatrixReport element makes isNew true and name "" and opens the dialog for a new
    // report.
    builderContext.append("$(\".\" + \"createMatrixReport\").click(\"\", editHandlersContainer.getHandler(\"matrix\"));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // Builds the edit form with default builder settings, so its axis fields come from the current
    // resident. It passes EditMatrixReportTemplate.class to exludeDependencies, renders the result
    // to a string and appends that string as is.
    builderContext.append(jetbrains.charisma.smartui.matrixReport.EditMatrixReportTemplate.build(jetbrains.charisma.smartui.matrixReport.EditMatrixReportTemplate.EditMatrixReportBuilder.create()).exludeDependencies(jetbrains.charisma.smartui.matrixReport.EditMatrixReportTemplate.class).renderToString());
    builderContext.appendNewLine();
  }
}
