/*
 * Creates EditProjectMain_HtmlTemplateComponent instances, either bare or attached to a parent
 * component, with the reference name and parameter map passed straight to the component's
 * constructor.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditProjectMain_HtmlTemplateFactory implements ITemplateFactory {
  public EditProjectMain_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new EditProjectMain_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parameters) {
    return new EditProjectMain_HtmlTemplateComponent(parentTemplateComponent, refName, parameters);
  }
}
