/*
 * Creates container components for the framework, either with no parent and no parameters or under
 * a given parent, name and parameter map.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NotificationsTemplatesContainer_HtmlTemplateFactory implements ITemplateFactory {

  public NotificationsTemplatesContainer_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new NotificationsTemplatesContainer_HtmlTemplateComponent();
  }

  /**
   * Passes its arguments straight through, so the component is created without a controller.
   */
  public TemplateComponent create(TemplateComponent aParentTemplateComponent, String aTemplateName, Map<String, Object> aParameters) {
    return new NotificationsTemplatesContainer_HtmlTemplateComponent(aParentTemplateComponent, aTemplateName, aParameters);
  }
}
