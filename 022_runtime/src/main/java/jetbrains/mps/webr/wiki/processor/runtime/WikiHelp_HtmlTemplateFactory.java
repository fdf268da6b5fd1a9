/*
 * Creates WikiHelp template components. The no-argument form uses the component's default name
 * "WikiHelp". The form with parent, name and parameters builds a child with no action controller.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WikiHelp_HtmlTemplateFactory implements ITemplateFactory {
  public WikiHelp_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WikiHelp_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WikiHelp_HtmlTemplateComponent(parent, name, params);
  }
}
