/*
 * Factory that builds MobileTagList components, either with the default template name or with a
 * given parent, name and parameters.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.tag;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileTagList_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileTagList_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileTagList_HtmlTemplateComponent(parent, name, params);
  }
}
