/*
 * Creates EmailTemplateEditor components, either through the no-argument constructor or attached
 * to a supplied parent with a supplied name and parameter map.
 */
package jetbrains.youtrack.notifications.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EmailTemplateEditor_HtmlTemplateFactory implements ITemplateFactory {

  public EmailTemplateEditor_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EmailTemplateEditor_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new EmailTemplateEditor_HtmlTemplateComponent(parent, name, params);
  }
}
