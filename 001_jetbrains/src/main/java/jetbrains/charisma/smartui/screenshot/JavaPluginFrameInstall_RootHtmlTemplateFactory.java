/*
 * Supplies the JavaPluginFrameInstall root HTML template component through a factory interface.
 * One overload builds a bare component, and the other builds one under a parent, name and
 * parameter map.
 */
package jetbrains.charisma.smartui.screenshot;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class JavaPluginFrameInstall_RootHtmlTemplateFactory implements ITemplateFactory {
  @Override
  public TemplateComponent create() {
    return new JavaPluginFrameInstall_RootHtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent parentTc, String tName, Map<String, Object> tParams) {
    // The parent, name and parameter map are passed straight to the component constructor without
    // being checked.
    return new JavaPluginFrameInstall_RootHtmlTemplateComponent(parentTc, tName, tParams);
  }
}
