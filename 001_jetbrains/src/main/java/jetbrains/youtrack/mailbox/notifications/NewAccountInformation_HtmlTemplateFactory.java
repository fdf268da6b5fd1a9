/*
 * Factory for NewAccountInformation_HtmlTemplateComponent. create() builds a standalone component
 * with the default selector, and the three-argument form attaches one to a parent with the given
 * selector and parameters.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NewAccountInformation_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new NewAccountInformation_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, final String selector, Map<String, Object> map) {
    return new NewAccountInformation_HtmlTemplateComponent(parent, selector, map);
  }
}
