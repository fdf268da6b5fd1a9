/*
 * Creates the archiving-confirmation dialog component, either with its default template name or
 * with a given parent, name and parameters; the parameters should include the refreshParent
 * callback.
 */
package jetbrains.charisma.smartadmin.project2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ConfirmProjectArhiving_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new ConfirmProjectArhiving_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new ConfirmProjectArhiving_HtmlTemplateComponent(parent, name, params);
  }
}
