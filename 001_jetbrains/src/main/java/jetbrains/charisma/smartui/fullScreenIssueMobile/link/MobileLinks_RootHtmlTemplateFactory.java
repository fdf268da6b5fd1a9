/*
 * Creates the MobileLinks page component, either standalone or as a named child under a parent.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.link;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

@SuppressWarnings("all")
public class MobileLinks_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new MobileLinks_RootHtmlTemplateComponent();
  }
  /**
   * Passes parent, name and parameters straight to the child-style constructor.
   */
  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new MobileLinks_RootHtmlTemplateComponent(parent, name, params);
  }
}
