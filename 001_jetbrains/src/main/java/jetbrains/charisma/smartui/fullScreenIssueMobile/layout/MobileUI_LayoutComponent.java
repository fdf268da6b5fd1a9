/*
 * Declares the page layout named "MobileUI", passing that name, the action controller and the
 * template parameters unchanged to PageLayoutComponent and adding nothing else.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.layout;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class MobileUI_LayoutComponent extends PageLayoutComponent {
  public MobileUI_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("MobileUI", actionController, templateParameters);
  }
}
