/*
 * Factory that builds MobileAddTag components: the no-argument create uses the default
 * "MobileAddTag" template name, and the other passes the parent, name and parameters through.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileAddTag_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileAddTag_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileAddTag_HtmlTemplateComponent(parent, name, params);
  }
}
