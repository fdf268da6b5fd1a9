/*
 * Factory that supplies DidYouMean_HtmlTemplateComponent instances, either standalone through
 * create() or attached to a parent component under a reference name with a template parameter map.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class DidYouMean_HtmlTemplateFactory implements ITemplateFactory {
  public DidYouMean_HtmlTemplateFactory()
  {
  }
  
  public TemplateComponent create() {
    return new DidYouMean_HtmlTemplateComponent();
  }
  
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParameters) {
    return new DidYouMean_HtmlTemplateComponent(parentTemplateComponent, refName, templateParameters);
  }
}
