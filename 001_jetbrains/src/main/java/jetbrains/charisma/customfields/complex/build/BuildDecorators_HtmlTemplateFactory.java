/*
 * Builds BuildDecorators_HtmlTemplateComponent instances through the ITemplateFactory interface,
 * either with no arguments or tied to a parent component.
 */
package jetbrains.charisma.customfields.complex.build;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BuildDecorators_HtmlTemplateFactory implements ITemplateFactory {

  public BuildDecorators_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BuildDecorators_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, root template name and parameter map to the component constructor
   * unchanged, adding no checks or defaults.
   */
  public TemplateComponent create(TemplateComponent parent, String rootTemplate, Map<String, Object> params) {
    return new BuildDecorators_HtmlTemplateComponent(parent, rootTemplate, params);
  }
}
