/*
 * Factory the template runtime uses to create Avatar_HtmlTemplateComponent instances, either
 * standalone or attached to a parent with a ref name and parameters.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Avatar_HtmlTemplateFactory implements ITemplateFactory {
  /* ------------------------------------- ----creators ------------------------------------------- */
  public Avatar_HtmlTemplateFactory() {
  }

  /**
   * The component this returns has no parent or parameters, and its ref name is "Avatar".
   */
  public TemplateComponent create() {
    return new Avatar_HtmlTemplateComponent();
  }

  /**
   * Passes the parent, ref name and parameters straight to the matching component constructor.
   */
  public TemplateComponent create(final TemplateComponent parentTemplateComponent, final String refName, final Map<String, Object> params) {
    return new Avatar_HtmlTemplateComponent(parentTemplateComponent, refName, params);
  }
}
