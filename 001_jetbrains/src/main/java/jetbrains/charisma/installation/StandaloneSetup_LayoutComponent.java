/*
 * Binds the layout name "StandaloneSetup" to the shared page layout; the three-argument
 * constructor leaves out the signed-in header block.
 */
package jetbrains.charisma.installation;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class StandaloneSetup_LayoutComponent extends PageLayoutComponent {
  public StandaloneSetup_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("StandaloneSetup", actionController, templateParameters);
  }
}
