/*
 * Builds MobileLinksList components: create() makes one with the default template name and no
 * parent, while the three-argument form passes parent, name and parameters unchanged.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileLinksList_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileLinksList_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new MobileLinksList_HtmlTemplateComponent(parent, name, parameters);
  }
}
