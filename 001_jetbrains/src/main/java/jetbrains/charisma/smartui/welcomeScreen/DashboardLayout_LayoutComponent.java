/*
 * Page layout named "DashboardLayout". The constructor only forwards the action controller and
 * template parameters to PageLayoutComponent, with its final flag set to true, and adds nothing of
 * its own.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class DashboardLayout_LayoutComponent extends PageLayoutComponent {
  public DashboardLayout_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("DashboardLayout", actionController, templateParameters, true);
  }
}
