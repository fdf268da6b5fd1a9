/*
 * Creates BadCronExpression fragments: create() gives a parentless component named
 * BadCronExpression, and the three-argument form nests one under a parent with componentId as its
 * name.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadCronExpression_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new BadCronExpression_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String componentId, Map<String, Object> invocationParams) {
    return new BadCronExpression_HtmlTemplateComponent(parentTemplateComponent, componentId, invocationParams);
  }

}
