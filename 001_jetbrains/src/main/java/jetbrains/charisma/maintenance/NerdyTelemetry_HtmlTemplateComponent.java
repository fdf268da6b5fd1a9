/*
 * Renders an HTML table of job processors for a telemetry page, and writes nothing at all when
 * NerdyTelemetry.isEnabled() is false. renderTemplate appends markup straight into the
 * TBuilderContext, pairing each increaseIndent with a later decreaseIndent so the indent depth
 * ends where it started. Rows come from NerdyTelemetry.getSortedJobProcessors() in the order it
 * returns them. Each row shows the processor's string form as a link to the NerdyTelemetryJobs
 * template, its pending job count, and the name of its current job. The constructors only choose
 * which of controller, parent, name and parameters reach TemplateComponent.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NerdyTelemetry_HtmlTemplateComponent extends TemplateComponent {
  public NerdyTelemetry_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NerdyTelemetry_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NerdyTelemetry_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NerdyTelemetry_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with no controller or parent; the template name is fixed to "NerdyTelemetry",
   * the same name the no-argument constructor uses.
   */
  public NerdyTelemetry_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NerdyTelemetry", templateParameters);
  }

  public NerdyTelemetry_HtmlTemplateComponent() {
    super(null, null, "NerdyTelemetry");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // With telemetry disabled the method returns without appending anything, not even an empty
    // table, so the caller's output is left unchanged.
    if (NerdyTelemetry.isEnabled()) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 30em\">Thread Job Processor</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th style=\"width: 6em\">Queue Size</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Current Job</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Each iteration opens one indent level for the row and one for the first cell, and closes
      // both before the next row. The tbody level set above is therefore restored for any number
      // of processors; with none, only an empty tbody is written.
      for (JobProcessor processor : NerdyTelemetry.getSortedJobProcessors()) {
        builderContext.appendIndent();
        builderContext.append("<tr>");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The cell is clipped to a single line, so the full processor text is repeated in the
        // title attribute, where it shows as a tooltip.
        builderContext.append("<td style=\"overflow: hidden;display: block;white-space: nowrap\" title=\"");
        builderContext.append(HtmlStringUtil.html(processor));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // The link carries processor.toString() as the jobProcessorName query parameter, converted
        // through the typeConvertManager bean. The value that reaches the NerdyTelemetryJobs page
        // is therefore the same text shown as the link label.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NerdyTelemetryJobs", "jobProcessorName", new QueryParameter[] {new QueryParameter("jobProcessorName", processor.toString(), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(processor));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td>");
        // The queue size is read once, at the moment this row is rendered.
        builderContext.append(HtmlStringUtil.html(processor.pendingJobs()));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // This uses the same clipped-cell layout as the processor column. The job name is written
        // both as tooltip and as text, each time through a separate getCurrentJob() call passed to
        // NerdyTelemetry.getJobName.
        builderContext.append("<td style=\"overflow: hidden;display: block;white-space: nowrap\" title=\"");
        builderContext.append(HtmlStringUtil.html(NerdyTelemetry.getJobName(processor.getCurrentJob())));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(NerdyTelemetry.getJobName(processor.getCurrentJob())));
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }

  }
}
