/*
 * Page layout for the bookmarklet page, created under the layout name "Bookmarklet" with the given
 * action controller and template parameters.
 */
package jetbrains.charisma.smartui.createIssueScriptlet;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class Bookmarklet_LayoutComponent extends PageLayoutComponent {
  public Bookmarklet_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("Bookmarklet", actionController, templateParameters);
  }
}
