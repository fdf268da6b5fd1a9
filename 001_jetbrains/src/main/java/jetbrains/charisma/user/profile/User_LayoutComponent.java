/*
 * Page layout named "User". The constructor only forwards the action controller and template
 * parameters to PageLayoutComponent, with its final flag set to true.
 */
package jetbrains.charisma.user.profile;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class User_LayoutComponent extends PageLayoutComponent {
  public User_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("User", actionController, templateParameters, true);
  }
}
