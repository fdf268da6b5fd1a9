/*
 * Creates SelectTargetIssueDialog_HtmlTemplateComponent instances for the template framework: the
 * no-argument create gives the default "SelectTargetIssueDialog" label, and the other create
 * forwards a parent, a label and template parameters.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SelectTargetIssueDialog_HtmlTemplateFactory implements ITemplateFactory {

  public SelectTargetIssueDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new SelectTargetIssueDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent templateComponent, String labelName, Map<String, Object> templateParameters) {
    return new SelectTargetIssueDialog_HtmlTemplateComponent(templateComponent, labelName, templateParameters);
  }
}
