/*
 * Gives the page layout the name "Error" and uses the constructor that leaves out the signed-in
 * header block.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class Error_LayoutComponent extends PageLayoutComponent {
  public Error_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("Error", actionController, templateParameters);
  }
}
