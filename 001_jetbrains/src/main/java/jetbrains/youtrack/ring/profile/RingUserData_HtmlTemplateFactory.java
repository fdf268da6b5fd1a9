/*
 * Creates RingUserData template components for the template runtime; each create call returns a
 * new component through the matching constructor.
 */
package jetbrains.youtrack.ring.profile;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class RingUserData_HtmlTemplateFactory implements ITemplateFactory {
  public RingUserData_HtmlTemplateFactory() {
  }

  /**
   * Uses the default "RingUserData" name, with no parent and no parameters.
   */
  public TemplateComponent create() {
    return new RingUserData_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new RingUserData_HtmlTemplateComponent(parent, name, params);
  }
}
