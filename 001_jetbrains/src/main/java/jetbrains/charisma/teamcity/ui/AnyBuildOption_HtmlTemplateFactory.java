/*
 * Factory that creates AnyBuildOption template components, either standalone with the default name
 * or attached to a parent with a given name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class AnyBuildOption_HtmlTemplateFactory implements ITemplateFactory {
  public AnyBuildOption_HtmlTemplateFactory() {
  }

  /**
   * The standalone component has no parent and takes its defaults.
   */
  public TemplateComponent create() {
    return new AnyBuildOption_HtmlTemplateComponent();
  }

  /**
   * The arguments are passed through to the constructor that attaches the component to a parent.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new AnyBuildOption_HtmlTemplateComponent(parent, name, params);
  }
}
