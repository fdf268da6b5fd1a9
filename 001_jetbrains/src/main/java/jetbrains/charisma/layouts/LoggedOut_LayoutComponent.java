/*
 * The layout for the name "LoggedOut", built through the three-argument constructor, so no browser
 * check, headers or header stripe are rendered.
 */
package jetbrains.charisma.layouts;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class LoggedOut_LayoutComponent extends PageLayoutComponent {
  public LoggedOut_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("LoggedOut", actionController, templateParameters);
  }
}
