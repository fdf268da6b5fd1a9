/*
 * Builds InitCommonControllerCommandFields_HtmlTemplateComponent objects for the template runtime
 * through the factory interface; each call to either create method returns a fresh instance, never
 * a shared one.
 */
package jetbrains.charisma.smartui.workspace;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class InitCommonControllerCommandFields_HtmlTemplateFactory implements ITemplateFactory {

  @Override
  public TemplateComponent create() {
    return new InitCommonControllerCommandFields_HtmlTemplateComponent();
  }

  /**
   * The nested form forwards the parent, sub-template id and parameters to the matching
   * constructor without checking any of them.
   */
  @Override
  public TemplateComponent create(TemplateComponent parentTemplateComponent, String subTemplateComponentId, Map<String, Object> templateParameters) {
    return new InitCommonControllerCommandFields_HtmlTemplateComponent(parentTemplateComponent, subTemplateComponentId, templateParameters);
  }
}
