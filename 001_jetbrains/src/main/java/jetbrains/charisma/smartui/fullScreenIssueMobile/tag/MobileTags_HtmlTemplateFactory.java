/*
 * Creates MobileTags components, either standalone under the default template name, or attached to
 * a given parent under a given name with a parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileTags_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileTags_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileTags_HtmlTemplateComponent(parent, name, params);
  }
}
