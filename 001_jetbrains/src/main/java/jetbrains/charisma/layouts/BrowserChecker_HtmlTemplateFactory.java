/*
 * Factory for the browser-check template component; each call builds a new instance, either
 * standalone or attached to a parent.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BrowserChecker_HtmlTemplateFactory implements ITemplateFactory {
  public BrowserChecker_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BrowserChecker_HtmlTemplateComponent();
  }

  /**
   * The component is bound to the given parent, with its name and parameter map.
   */
  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new BrowserChecker_HtmlTemplateComponent(parent, name, params);
  }
}
