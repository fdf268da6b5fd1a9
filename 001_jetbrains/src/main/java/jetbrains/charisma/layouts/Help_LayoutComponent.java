/*
 * Gives the page layout the name "Help" and uses the constructor that leaves out the signed-in
 * header block.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class Help_LayoutComponent extends PageLayoutComponent {
  public Help_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("Help", actionController, templateParameters);
  }
}
