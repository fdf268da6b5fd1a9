/*
 * Factory that creates ChangePasswordDialog_HtmlTemplateComponent instances, either standalone or
 * attached to a given parent with a ref name and parameters.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class ChangePasswordDialog_HtmlTemplateFactory implements ITemplateFactory {
  /* ------------------------------------- ----creators ------------------------------------------- */
  public ChangePasswordDialog_HtmlTemplateFactory() {
  }

  /**
   * Standalone instance with no parent or parameters.
   */
  public TemplateComponent create() {
    return new ChangePasswordDialog_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, ref name and parameters unchanged to the component constructor.
   */
  public TemplateComponent create(final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> params) {
    return new ChangePasswordDialog_HtmlTemplateComponent(parentTemplateComponent, refName, params);
  }
}
