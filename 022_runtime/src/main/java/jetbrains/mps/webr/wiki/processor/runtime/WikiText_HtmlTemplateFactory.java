/*
 * Creates WikiText template components. The no-argument form uses the component's default name
 * "WikiText". The form with parent, name and parameters builds a child with no action controller.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WikiText_HtmlTemplateFactory implements ITemplateFactory {
  public WikiText_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new WikiText_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new WikiText_HtmlTemplateComponent(parent, name, params);
  }
}
