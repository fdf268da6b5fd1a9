/*
 * Layout for the release notes page, which hands the name "ReleaseNotes", the action controller
 * and the template parameters to PageLayoutComponent unchanged.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class ReleaseNotes_LayoutComponent extends PageLayoutComponent {
  public ReleaseNotes_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("ReleaseNotes", actionController, templateParameters);
  }
}
