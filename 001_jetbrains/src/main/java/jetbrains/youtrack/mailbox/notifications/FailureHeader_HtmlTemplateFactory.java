/*
 * Creates FailureHeader components for the template runtime: create() returns a component with no
 * parent and the default name "FailureHeader", while the three-argument form passes the parent,
 * name and parameters through unchanged.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class FailureHeader_HtmlTemplateFactory implements ITemplateFactory {
  
  public FailureHeader_HtmlTemplateFactory() {
  }
  
  public TemplateComponent create() {
    return new FailureHeader_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new FailureHeader_HtmlTemplateComponent(parent, name, params);
  }
  
}
