/*
 * Hands the framework new StateMachineEventSelectorMobile components: a default standalone one, or
 * one attached to a parent template under the given name with its parameter map.
 */
package jetbrains.youtrack.workflow.ui.issue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class StateMachineEventSelectorMobile_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new StateMachineEventSelectorMobile_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new StateMachineEventSelectorMobile_HtmlTemplateComponent(parent, name, params);
  }
}
