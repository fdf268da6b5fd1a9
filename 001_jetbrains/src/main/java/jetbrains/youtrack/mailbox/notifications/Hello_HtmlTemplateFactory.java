/*
 * Creates Hello_HtmlTemplateComponent instances: create() uses the no-argument constructor, and
 * the three-argument form passes the parent, name and parameters to the component unchanged.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Hello_HtmlTemplateFactory implements ITemplateFactory {
  
  public Hello_HtmlTemplateFactory() {
  }
  
  public TemplateComponent create() {
    return new Hello_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Hello_HtmlTemplateComponent(parent, name, params);
  }
  
}
