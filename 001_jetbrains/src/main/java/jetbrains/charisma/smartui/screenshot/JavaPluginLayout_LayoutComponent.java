/*
 * Page layout for the Java plug-in pages; the constructor only passes the name "JavaPluginLayout"
 * on to PageLayoutComponent.
 */
package jetbrains.charisma.smartui.screenshot;

import java.util.Map;

import jetbrains.charisma.layouts.PageLayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;

public class JavaPluginLayout_LayoutComponent extends PageLayoutComponent {
  public JavaPluginLayout_LayoutComponent(TemplateActionController actionController, Map<String, Object> templateParameters) {
    super("JavaPluginLayout", actionController, templateParameters);
  }
}
