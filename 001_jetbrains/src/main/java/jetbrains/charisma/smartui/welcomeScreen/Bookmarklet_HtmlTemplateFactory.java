/*
 * Supplies Bookmarklet template components: the no-argument create() uses the default
 * "Bookmarklet" name without parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class Bookmarklet_HtmlTemplateFactory implements ITemplateFactory {
  public Bookmarklet_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new Bookmarklet_HtmlTemplateComponent();
  }

  /**
   * Passes parent, name and parameters straight to the matching component constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new Bookmarklet_HtmlTemplateComponent(parent, name, params);
  }
}
