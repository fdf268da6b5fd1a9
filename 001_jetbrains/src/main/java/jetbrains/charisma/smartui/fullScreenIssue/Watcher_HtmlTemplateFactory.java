/*
 * Builds Watcher_HtmlTemplateComponent instances for the ITemplateFactory interface, either
 * standalone or bound to a parent component.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Watcher_HtmlTemplateFactory implements ITemplateFactory {
  public Watcher_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Watcher_HtmlTemplateComponent();
  }

  /**
   * Hands parent, name and params unchanged to the component constructor; each call yields a new
   * instance.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Watcher_HtmlTemplateComponent(parent, name, params);
  }
}
