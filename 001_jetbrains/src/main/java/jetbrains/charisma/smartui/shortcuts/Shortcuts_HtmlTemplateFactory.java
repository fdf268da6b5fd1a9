/*
 * Creates Shortcuts_HtmlTemplateComponent instances, either standalone or with a parent component,
 * an action name and parameters, which are passed straight to the component constructor.
 */
package jetbrains.charisma.smartui.shortcuts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Shortcuts_HtmlTemplateFactory implements ITemplateFactory {

  public Shortcuts_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Shortcuts_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String actionName, Map<String, Object> params) {
    return new Shortcuts_HtmlTemplateComponent(parent, actionName, params);
  }
}
