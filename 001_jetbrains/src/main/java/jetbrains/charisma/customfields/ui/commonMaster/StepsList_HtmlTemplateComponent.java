/*
 * Writes a div with one row per step name, numbered from one. Each row gets a CSS class that tells
 * done steps, the current step and later steps apart. The outer div's id is also the component's
 * refresh id, so the whole list is redrawn as a unit. When tryRenderHidden handles the output, no
 * steps are written. A missing activeStep parameter makes the first step the current one.
 */
package jetbrains.charisma.customfields.ui.commonMaster;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the numbered steps of a wizard from the "stepNames" parameter and marks the step at the
 * zero-based "activeStep" index. The wizard refreshes it when the step changes.
 */
public class StepsList_HtmlTemplateComponent extends TemplateComponent {
  public StepsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StepsList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StepsList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StepsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name register the component as StepsList. The others differ
   * only in whether they pass an action controller, a parent component, or both.
   */
  public StepsList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StepsList", templateParameters);
  }

  public StepsList_HtmlTemplateComponent() {
    super(null, null, "StepsList");
  }

  @SuppressWarnings("unchecked")
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same id is registered as the refresh target, so a refresh replaces the whole list.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stepsList"));
    this.setRefreshElementId(id);
    // The refresh id is set before this check, so it is registered even when tryRenderHidden takes
    // over the output and nothing below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("stepsList"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stepsList"))));
    builderContext.append("\"");
    builderContext.append(" class=\"master-steps\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Read from the current template component's parameters, not from rootMap.
    Object activeStep = builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activeStep");
    // When present, the value must be an Integer for the cast to succeed. When absent, active is 0
    // and the first row is marked current.
    int active = (activeStep == null ? 0 : ((Integer) activeStep).intValue());
    int index = 0;
    // stepNames must be an Iterable of strings, and its iteration order is the order shown. index
    // starts at 0 and goes up by one per row, so it can be compared with active.
    for (String stepName : Sequence.fromIterable((Iterable<String>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("stepNames"))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"master-step");
      // Steps before the active one are done, the active one is current.
      if (index < active) {
        builderContext.append(" master-step-done");
      } else if (index == active) {
        builderContext.append(" master-step-active");
      }
      builderContext.append("\">");
      builderContext.append("<span class=\"master-step-number\">");
      // The number shown is one-based (1, 2, 3), while index stays zero-based to match activeStep.
      builderContext.append(HtmlStringUtil.html(Integer.valueOf(index + 1)));
      builderContext.append("</span> ");
      // Step names are HTML-escaped before they are written into the row.
      builderContext.append(HtmlStringUtil.html(stepName));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // The increment stays at the end of the loop body, so the comparisons and the displayed
      // number above use the current row's index.
      index++;
    }
    // Undoes the increaseIndent above, so the closing div lines up with the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
