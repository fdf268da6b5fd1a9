/*
 * Creates MobileIssueFooter_HtmlTemplateComponent instances for the template runtime. The
 * no-argument form yields a component named "MobileIssueFooter" with no controller or parent; the
 * other form passes parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Factory class for {@link MobileIssueFooter_HtmlTemplateComponent} component.
 */
public class MobileIssueFooter_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileIssueFooter_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    return new MobileIssueFooter_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
