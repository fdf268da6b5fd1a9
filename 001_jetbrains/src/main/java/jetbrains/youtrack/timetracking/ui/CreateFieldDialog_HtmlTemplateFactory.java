/*
 * Builds CreateFieldDialog_HtmlTemplateComponent instances for the template runtime, either
 * standalone or under a parent with a name and a property map.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CreateFieldDialog_HtmlTemplateFactory implements ITemplateFactory {
  public CreateFieldDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new CreateFieldDialog_HtmlTemplateComponent();
  }

  /**
   * Parent, name and props are passed straight to the component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> props) {
    return new CreateFieldDialog_HtmlTemplateComponent(parent, name, props);
  }

}
