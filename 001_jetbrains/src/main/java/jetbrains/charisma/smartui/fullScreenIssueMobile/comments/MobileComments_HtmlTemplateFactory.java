/*
 * Template factory that builds MobileComments components, either stand-alone under the default
 * template name or under a parent with a given name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileComments_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileComments_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> templateParameters) {
   return new MobileComments_HtmlTemplateComponent(parent, name, templateParameters);
  }

}
