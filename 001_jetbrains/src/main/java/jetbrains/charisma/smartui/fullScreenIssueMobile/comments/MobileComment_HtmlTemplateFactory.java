/*
 * Factory for the comment-body template component, built either with no arguments or attached to a
 * parent component with a template name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileComment_HtmlTemplateFactory implements ITemplateFactory {

  public MobileComment_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MobileComment_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent tc, String templateName, Map<String, Object> templateParameters) {
    // The three arguments go unchanged to the matching component constructor.
    return new MobileComment_HtmlTemplateComponent(tc, templateName, templateParameters);
  }
}
