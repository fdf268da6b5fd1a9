/*
 * Creates notification components for the template runtime: create() gives a parentless root named
 * BadCronExpressionNotification, while the three-argument form nests one under a parent with
 * componentId as its template name.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadCronExpressionNotification_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new BadCronExpressionNotification_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String componentId, Map<String, Object> invocationParams) {
    return new BadCronExpressionNotification_HtmlTemplateComponent(parentTemplateComponent, componentId, invocationParams);
  }

}
