/*
 * Factory that builds the panel component, either with the default "JabberBot" template name or
 * with a given parent, name and parameters.
 */
package jetbrains.youtrack.jabber.plugin;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JabberBot_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new JabberBot_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new JabberBot_HtmlTemplateComponent(parent, name, params);
  }

}
