/*
 * Builds credentials dialog components for the template runtime: one form makes a root component
 * with the default template id, the other attaches it under a given parent with an id and
 * parameters.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CredentialsDialog_HtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new CredentialsDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String id, Map<String, Object> invocationParameters) {
    return new CredentialsDialog_HtmlTemplateComponent(parent, id, invocationParameters);
  }
}
