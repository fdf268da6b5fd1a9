/*
 * Creates System components. The no-argument form builds a default component, and the other form
 * passes parent, name and parameters straight to the matching constructor.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class System_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new System_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new System_HtmlTemplateComponent(parent, name, params);
  }
}
