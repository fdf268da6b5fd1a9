/*
 * Builds MobileCommentsContent components for the template runtime, either standalone with default
 * name and parameters, or attached to a parent under a given name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileCommentsContent_HtmlTemplateFactory implements ITemplateFactory {

  public MobileCommentsContent_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MobileCommentsContent_HtmlTemplateComponent();
  }

  /**
   * This passes the parent, name and params to the three-argument constructor, which supplies no
   * action controller.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileCommentsContent_HtmlTemplateComponent(parent, name, params);
  }
}
