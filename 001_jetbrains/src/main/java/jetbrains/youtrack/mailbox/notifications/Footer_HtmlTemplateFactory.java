/*
 * Creates Footer_HtmlTemplateComponent instances: create() uses the no-argument constructor, and
 * the three-argument form passes the parent, name and parameters to the component unchanged.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Footer_HtmlTemplateFactory implements ITemplateFactory {
  
  public Footer_HtmlTemplateFactory() {
  }
  
  public TemplateComponent create() {
    return new Footer_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Footer_HtmlTemplateComponent(parent, name, params);
  }
  
}
