/*
 * Creates MobileMain_HtmlTemplateComponent instances for the template runtime. The no-argument
 * form yields a component named "MobileMain" with no controller or parent; the other form passes
 * parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.main;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

/**
 * Factory class for {@link MobileMain_HtmlTemplateComponent} component.
 */
public class MobileMain_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileMain_HtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parentTemplateComponent, final String templateName, final Map<String, Object> templateParameters) {
    return new MobileMain_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }

}
