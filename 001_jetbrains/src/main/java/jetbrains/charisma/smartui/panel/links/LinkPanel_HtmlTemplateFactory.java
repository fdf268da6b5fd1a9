/*
 * Supplies the template runtime with new LinkPanel_HtmlTemplateComponent instances through the
 * ITemplateFactory interface, returning a fresh component on each call.
 */
package jetbrains.charisma.smartui.panel.links;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class LinkPanel_HtmlTemplateFactory implements ITemplateFactory {
  public LinkPanel_HtmlTemplateFactory() {
  }
  public TemplateComponent create() {
    return new LinkPanel_HtmlTemplateComponent();
  }
  /**
   * Passes the parent, template name and parameter map unchanged to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    return new LinkPanel_HtmlTemplateComponent(parentTemplateComponent, templateName, templateParameters);
  }
}
