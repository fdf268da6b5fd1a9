/*
 * Builds Searches_HtmlTemplateComponent instances for the template runtime, either standalone or
 * tied to a parent with a name and parameters.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Searches_HtmlTemplateFactory implements ITemplateFactory {

  public Searches_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Searches_HtmlTemplateComponent();
  }

  /**
   * Arguments go unchanged to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Searches_HtmlTemplateComponent(parent, name, params);
  }
}
