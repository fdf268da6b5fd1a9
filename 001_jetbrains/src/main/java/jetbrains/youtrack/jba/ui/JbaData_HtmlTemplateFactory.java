/*
 * Supplies the JBA data component, either with the default ref or attached to a parent with
 * parameters.
 */
package jetbrains.youtrack.jba.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JbaData_HtmlTemplateFactory implements ITemplateFactory {
  public JbaData_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new JbaData_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refToParent, Map<String, Object> templateParameters) {
    return new JbaData_HtmlTemplateComponent(parentTemplateComponent, refToParent, templateParameters);
  }
}
