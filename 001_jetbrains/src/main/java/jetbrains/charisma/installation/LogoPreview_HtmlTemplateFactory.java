/*
 * Creates LogoPreview template components, either standalone under the default template name or
 * attached to a given parent, name and parameter map.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LogoPreview_HtmlTemplateFactory implements ITemplateFactory {
  public LogoPreview_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    // The logoData parameter must be supplied before rendering, because the template reads it.
    TemplateComponent component = new LogoPreview_HtmlTemplateComponent();
    return component;
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    TemplateComponent component = new LogoPreview_HtmlTemplateComponent(parent, name, params);
    return component;
  }
}
