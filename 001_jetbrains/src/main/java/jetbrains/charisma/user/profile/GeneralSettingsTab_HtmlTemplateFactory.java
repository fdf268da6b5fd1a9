/*
 * Factory that creates GeneralSettingsTab_HtmlTemplateComponent instances, either standalone or
 * attached to a given parent with a ref name and parameters.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class GeneralSettingsTab_HtmlTemplateFactory implements ITemplateFactory {
  /* ------------------------------------- ----creators ------------------------------------------- */
  public GeneralSettingsTab_HtmlTemplateFactory() {
  }

  /**
   * Standalone instance with no parent or parameters.
   */
  public TemplateComponent create() {
    return new GeneralSettingsTab_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, ref name and parameters unchanged to the component constructor.
   */
  public TemplateComponent create(final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> params) {
    return new GeneralSettingsTab_HtmlTemplateComponent(parentTemplateComponent, refName, params);
  }
}
