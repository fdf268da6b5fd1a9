/*
 * Page layout named "Light" that passes its action controller and template parameters to
 * PageLayoutComponent's three-argument constructor.
 */
package jetbrains.charisma.smartui.light;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class Light_LayoutComponent extends PageLayoutComponent {
  public Light_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("Light", actionController, templateParameters);
  }
}
