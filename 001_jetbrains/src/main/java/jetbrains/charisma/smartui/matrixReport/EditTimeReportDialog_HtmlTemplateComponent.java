/*
 * Renders the "EditTimeReportDialog" page fragment. Inside the "__JAVASCRIPT_CONTENT__" content
 * block it writes script that creates a reports controller for the "time" report type. It
 * registers, under "time", the handler returned by
 * reports.TimeReportsController.doGetEditHandler(false), and binds that handler to clicks on
 * "createTimeReport" elements. It then appends the form HTML of EditTimeReportTemplate. The
 * constructors forward to TemplateComponent, and EditTimeReportDialog_HtmlTemplateFactory creates
 * instances.
 */
package jetbrains.charisma.smartui.matrixReport;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.youtrack.timetracking.ui.EditTimeReportTemplate;

import webr.framework.textBuilder.TBuilderContext;

public class EditTimeReportDialog_HtmlTemplateComponent extends TemplateComponent {
  public EditTimeReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditTimeReportDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditTimeReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditTimeReportDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name the component uses "EditTimeReportDialog", with no action controller
   * and no parent.
   */
  public EditTimeReportDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditTimeReportDialog", templateParameters);
  }

  public EditTimeReportDialog_HtmlTemplateComponent() {
    super(null, null, "EditTimeReportDialog");
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("new reports.ReportsController(false, \"\", \"time\", \"\", \"\");");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Unlike the matrix dialog, the handler body comes from client-side code instead of being
    // written out here. The "time" key must match the key looked up in the click binding below.
    builderContext.append("editHandlersContainer.registerHandler(\"time\", reports.TimeReportsController.doGetEditHandler(false));");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // click with "" as its data argument gives the handler an empty event.data on every click of
    // these elements.
    builderContext.append("$(\".\" + \"createTimeReport\").click(\"\", editHandlersContainer.getHandler(\"time\"));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    // The time report form is built with default builder settings, with
    // EditTimeReportTemplate.class passed to exludeDependencies. It is then inserted as a rendered
    // string after the content block.
    builderContext.append(EditTimeReportTemplate.build(EditTimeReportTemplate.EditTimeReportBuilder.create()).exludeDependencies(EditTimeReportTemplate.class).renderToString());
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Appending an empty string means this step adds only indentation and a line break.
    builderContext.append("");
    builderContext.appendNewLine();
  }
}
