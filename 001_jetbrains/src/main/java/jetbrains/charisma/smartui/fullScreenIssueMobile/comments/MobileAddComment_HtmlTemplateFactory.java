/*
 * Factory for the add-comment template component of the mobile issue screen, built either with no
 * arguments or attached to a parent component with a template name and parameter map.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class MobileAddComment_HtmlTemplateFactory implements ITemplateFactory {

  public MobileAddComment_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new MobileAddComment_HtmlTemplateComponent();
  }
  public TemplateComponent create(TemplateComponent tc, String templateName, Map<String, Object> templateParameters) {
    // The three arguments go unchanged to the matching component constructor.
    return new MobileAddComment_HtmlTemplateComponent(tc, templateName, templateParameters);
  }
}
