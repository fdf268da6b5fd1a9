/*
 * Page layout named "SmartUI" that hands its action controller and template parameters to
 * PageLayoutComponent, with the extra flag set to true.
 */
package jetbrains.charisma.smartui.layout;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class SmartUI_LayoutComponent extends PageLayoutComponent {
  public SmartUI_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("SmartUI", actionController, templateParameters, true);
  }
}
