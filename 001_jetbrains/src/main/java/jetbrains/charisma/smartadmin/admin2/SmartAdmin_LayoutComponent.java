/*
 * Page layout named "SmartAdmin" that passes its controller and parameters to PageLayoutComponent,
 * with true for the last flag.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class SmartAdmin_LayoutComponent extends PageLayoutComponent {
  public SmartAdmin_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("SmartAdmin", actionController, templateParameters, true);
  }
}
