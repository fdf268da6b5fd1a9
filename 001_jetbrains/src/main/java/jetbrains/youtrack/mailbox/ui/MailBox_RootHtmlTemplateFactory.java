/*
 * Factory that creates the MailBox root component, either standalone under its default template
 * name or attached to a given parent with the supplied name and parameters.
 */
package jetbrains.youtrack.mailbox.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MailBox_RootHtmlTemplateFactory implements ITemplateFactory {
  public MailBox_RootHtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MailBox_RootHtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MailBox_RootHtmlTemplateComponent(parent, name, params);
  }
}
