/*
 * Builds StateOrProgress template components, either standalone under the default name or under a
 * parent with a given name and parameters.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class StateOrProgress_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new StateOrProgress_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new StateOrProgress_HtmlTemplateComponent(parent, name, params);
  }
}
