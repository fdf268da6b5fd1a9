/*
 * Layout for the Print page: it only passes the layout name "Print", the action controller and the
 * template parameters on to PageLayoutComponent.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class Print_LayoutComponent extends PageLayoutComponent {
  public Print_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("Print", actionController, templateParameters);
  }
}
