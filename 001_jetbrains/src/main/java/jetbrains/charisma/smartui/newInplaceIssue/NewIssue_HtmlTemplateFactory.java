/*
 * Gives the template runtime NewIssue_HtmlTemplateComponent instances. The no-argument create
 * builds a standalone component, and the other passes parent, name and params unchanged to the
 * component's constructor.
 */
package jetbrains.charisma.smartui.newInplaceIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewIssue_HtmlTemplateFactory implements ITemplateFactory {
  public NewIssue_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new NewIssue_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new NewIssue_HtmlTemplateComponent(parent, name, params);
  }
}
