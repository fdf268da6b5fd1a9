/*
 * Builds MobileButtonRight components: create() makes one with the default template name and no
 * parent, while the three-argument form passes parent, name and parameters straight through.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.jqmElement;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileButtonRight_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new MobileButtonRight_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> parameters) {
    return new MobileButtonRight_HtmlTemplateComponent(parent, name, parameters);
  }
}
