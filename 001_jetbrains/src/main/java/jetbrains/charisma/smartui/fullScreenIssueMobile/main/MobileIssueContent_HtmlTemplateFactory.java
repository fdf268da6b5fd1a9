/*
 * Creates MobileIssueContent_HtmlTemplateComponent instances for the template runtime through
 * ITemplateFactory. It either uses the component's no-argument constructor or attaches the
 * component to a given parent under a given template name with the given parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Factory class for {@link MobileIssueContent_HtmlTemplateComponent} component.
 */
public class MobileIssueContent_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileIssueContent_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    return new MobileIssueContent_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
