/*
 * Creates the refreshable status component, either standalone with its default template name or
 * under a parent with a given name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class TextIndexRefreshable_HtmlTemplateFactory implements ITemplateFactory {

  public TextIndexRefreshable_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new TextIndexRefreshable_HtmlTemplateComponent();
  }

  /**
   * This path passes no action controller, only the parent, name and parameters.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new TextIndexRefreshable_HtmlTemplateComponent(parent, name, params);
  }

}
